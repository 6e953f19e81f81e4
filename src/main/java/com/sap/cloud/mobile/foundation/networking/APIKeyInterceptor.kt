package com.sap.cloud.mobile.foundation.networking

import com.sap.cloud.mobile.foundation.common.ClientProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the given API key as the `X-API-KEY` header, unless the request has one.
 */
class APIKeyInterceptor(private val apiKey: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (request.header(ClientProvider.HTTP_HEADER_X_API_KEY) == null) {
            chain.proceed(request.newBuilder().header(ClientProvider.HTTP_HEADER_X_API_KEY, apiKey).build())
        } else chain.proceed(request)
    }
}
