package com.sap.cloud.mobile.foundation.common;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers put into {@link ClientProvider} to every request that does not carry them yet.
 */
class HttpHeadersInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Map<String, String> headers = ClientProvider.getHeaders();
		if (headers.isEmpty()) {
			return chain.proceed(request);
		}
		Request.Builder builder = request.newBuilder();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (request.header(header.getKey()) == null) {
				builder.header(header.getKey(), header.getValue());
			}
		}
		return chain.proceed(builder.build());
	}
}
