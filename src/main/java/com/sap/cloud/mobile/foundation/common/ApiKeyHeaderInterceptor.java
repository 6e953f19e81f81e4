/*
 * OkHttp interceptor that stamps the configured API key onto outgoing requests; ClientProvider
 * attaches it only to the client returned by getWithApiKeyHeader.
 */
package com.sap.cloud.mobile.foundation.common;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor to add API key as HTTP header to http request.
 */
class ApiKeyHeaderInterceptor implements Interceptor {

	/**
	 * Constructor.
	 */
	ApiKeyHeaderInterceptor() {
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		final String apiKey = SettingsProvider.get().getApiKey();
		// Settings are re-read for each request, and an existing header is kept, never duplicated.
		if (apiKey != null && request.header(ClientProvider.HTTP_HEADER_X_API_KEY) == null) {
			return chain.proceed(request.newBuilder()
				.addHeader(ClientProvider.HTTP_HEADER_X_API_KEY, apiKey)
				.build());
		}

		return chain.proceed(request);
	}
}
