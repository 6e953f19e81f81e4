/*
 * Adds a cached attestation token to outgoing OkHttp requests and retries once with a fresh token
 * when the server rejects the call. Requests tagged with AttestationService.Tag, or sent when no
 * token is cached, go out unchanged, and a 403 reporting a missing token triggers re-attestation.
 * Otherwise the token header is added, and a 403 reporting an expired or invalid token triggers
 * re-attestation. attestThenResend blocks the calling thread while a coroutine fetches a new token
 * and resends through the same chain. With silent set, every response is returned as received.
 */
package com.sap.cloud.mobile.foundation.safetynet

import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Interceptor that injects the attestation header into outgoing http requests automatically.
 *
 * The format of the header is
 * ```
 *      X-MS-ATTESTATION-TOKEN: <token>
 * ```
 * where `<token>` is the value of attestation token.
 **/

class AttestationInterceptor(private val attestationService: AttestationService, private val silent: Boolean = false) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var original = chain.request()
        val token = attestationService.attestationToken

        val request = original
        var message = ""

        // Tagged requests and requests without a cached token are sent unchanged
        if (original.tag(AttestationService.Tag::class.java) != null || token.isNullOrEmpty()) {
            val response = chain.proceed(request)
            // peekBody(36) reads at most 36 bytes without consuming the body, so the caller still
            // gets the full response. Each error constant below is exactly 36 characters, so only
            // a body of that length can match one.
            val bodyString = if (response.body != null) response.peekBody(36).string() else null
            message = bodyString ?: ""

            // Only a 403 can start re-attestation, and silent turns re-attestation off entirely.
            if (silent || response.code != 403)
                return response

            return when {
                // A match in either the HTTP reason phrase or the peeked body is enough.
                response.message == ATTESTATION_TOKEN_MISSING || message == ATTESTATION_TOKEN_MISSING -> {
                    // re-attest
                    attestThenResend(original, response, chain)
                }
                else -> response
            }
        } else {
            // send with the cached token
            val request = original.newBuilder().header("X-MS-ATTESTATION-TOKEN", token.toString()).build()

            val response = chain.proceed(request)
            val bodyString = if (response.body != null) response.peekBody(36).string() else null
            message = bodyString ?: ""

            if (silent || response.code != 403)
                return response

            return when {
                // Expired and invalid tokens are both handled by fetching a new token, not by
                // resending the cached one.
                response.message == ATTESTATION_TOKEN_EXPIRED || response.message == ATTESTATION_TOKEN_INVALID ||
                    message == ATTESTATION_TOKEN_EXPIRED || message == ATTESTATION_TOKEN_INVALID -> {
                    // re-attest
                    attestThenResend(original, response, chain)
                }
                else -> response
            }
        }
    }

    private fun attestThenResend(original: Request, response: Response, chain: Interceptor.Chain): Response {
        // The interceptor thread waits on this latch until the coroutine completes, whether it
        // succeeded, failed or got no token.
        val latch = CountDownLatch(1)
        var newResponse: Response? = null
        var error: Throwable? = null
        var closed = false

        // The empty handler keeps a failure in attest or proceed from reaching the default
        // handler. The cause still reaches invokeOnCompletion as error.
        CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> }).launch {
            val attestRes = attestationService.attest(true)
            if (attestRes is ServiceResult.SUCCESS) {
                val attestResData = attestRes.data
                if (attestResData?.token != null) {
                    val request = original.newBuilder().header("X-MS-ATTESTATION-TOKEN", attestResData!!.token!!).build()
                    // The first response is closed before the retry, so from here on only the new
                    // response can be returned.
                    response.close()
                    closed = true
                    newResponse = chain.proceed(request)
                }
            }
        }.invokeOnCompletion { cause ->
            error = cause
            latch.countDown()
        }
        latch.await()
        // A failure after the first response was closed is thrown; before that, it is returned.
        if (closed) error?.let { throw it as? IOException ?: IOException(it) }
        // If attestation failed, returned no token, or threw before the close, the original 403
        // response goes back unchanged.
        return newResponse ?: response
    }

    companion object {
        private const val ATTESTATION_TOKEN_EXPIRED = "{\"code\":\"ATTESTATION_TOKEN_EXPIRED\"}"
        private const val ATTESTATION_TOKEN_INVALID = "{\"code\":\"ATTESTATION_TOKEN_INVALID\"}"
        private const val ATTESTATION_TOKEN_MISSING = "{\"code\":\"ATTESTATION_TOKEN_MISSING\"}"
    }
}
