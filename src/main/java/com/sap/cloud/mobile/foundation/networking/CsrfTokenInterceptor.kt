package com.sap.cloud.mobile.foundation.networking

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds a CSRF token to the requests that change data. The token is fetched from [serviceUrl] with
 * `X-CSRF-Token: Fetch` when none is held, and fetched again once when the server answers 403
 * with `X-CSRF-Token: Required`.
 */
class CsrfTokenInterceptor(private val serviceUrl: String) : Interceptor {
    @Volatile
    private var token: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method in SAFE_METHODS || request.header(HEADER) != null) {
            return chain.proceed(request)
        }
        val response = chain.proceed(withToken(chain, request, false))
        if (response.code == 403 && response.header(HEADER).equals("Required", true)) {
            response.close()
            return chain.proceed(withToken(chain, request, true))
        }
        return response
    }

    private fun withToken(chain: Interceptor.Chain, request: Request, refresh: Boolean): Request {
        val current = token.takeUnless { refresh } ?: fetch(chain).also { token = it }
        return current?.let { request.newBuilder().header(HEADER, it).build() } ?: request
    }

    private fun fetch(chain: Interceptor.Chain): String? {
        val fetchRequest = Request.Builder().url(serviceUrl).header(HEADER, "Fetch").head().build()
        return chain.proceed(fetchRequest).use { it.header(HEADER) }
    }

    companion object {
        private const val HEADER = "X-CSRF-Token"
        private val SAFE_METHODS = setOf("GET", "HEAD", "OPTIONS")
    }
}
