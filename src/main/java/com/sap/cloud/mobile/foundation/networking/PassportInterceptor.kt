package com.sap.cloud.mobile.foundation.networking

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the passport of [PassportManager] as the `SAP-PASSPORT` header, for end-to-end tracing.
 */
class PassportInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (request.header(HEADER_NAME) == null) {
            chain.proceed(request.newBuilder().header(HEADER_NAME, PassportManager.getPassportHeader()).build())
        } else chain.proceed(request)
    }

    companion object {
        const val HEADER_NAME = "SAP-PASSPORT"
    }
}
