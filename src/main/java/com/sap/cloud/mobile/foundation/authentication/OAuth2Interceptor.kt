package com.sap.cloud.mobile.foundation.authentication

import com.sap.cloud.mobile.foundation.common.NoAuthorizationTag
import com.sap.cloud.mobile.foundation.common.SilentCallTag
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent
import com.sap.cloud.mobile.foundation.networking.HttpException

import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException

import org.slf4j.LoggerFactory

/**
 * OAuth2 Authentication interceptor.
 *
 * The interceptor checks whether there is a stored token and adds
 * the Authorization header to every network request and handle server
 * challenges.
 *
 * @constructor Creates the OAuth2 interceptor.
 *
 * @property [oauth2Processor] OAuth2 Processor.
 * @property [tokenStore] The token store instance. Defaults to in-memory store.
 */
class OAuth2Interceptor @JvmOverloads constructor(
    var oauth2Processor: OAuth2Processor,
    var tokenStore: OAuth2TokenStore = OAuth2TokenInMemoryStore()
) : Interceptor {

    /**
     * Current OAuth2 call object. This value is used to compare it internally with an already running call object
     * in order to cancel the request if the user does not want to pursue the authentication flow.
     */
    @Volatile
    var authenticatingCall: Call? = null
        private set

    /**
     * Queue of calls waiting for tokens during authentication.
     */
    private val queue: ConcurrentLinkedQueue<Call> = ConcurrentLinkedQueue()

    /**
     * Get buffered queue of queued calls.
     *
     * @return Unmodifiable view of calls queued for authentication.
     */
    val queuedCalls: Collection<Call>
        get() = Collections.unmodifiableCollection(queue)

    /**
     * Reentrant lock to ensure only one thread performs authentication flow.
     */
    private val flowLock = ReentrantLock()

    private var silent: Boolean = false

    /**
     * Intercept OK HTTP requests.
     * @param [chain] Interceptor chain.
     * @return HTTP response
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var token: OAuth2Token? = null
        // Requests tagged with OAuth2Processor.Tag are token requests themselves; they are sent
        // without any header changes, and a challenge on them never starts another flow.
        if (request.tag(OAuth2Processor.Tag::class.java) == null) {
            // not the OAuth2 token request
            val endpoint = request.url.toString()
            try {
                token = tokenStore.getToken(endpoint)
            } catch (e: Exception) {
                //sometimes getToken may throw exception, just ignore it and clean up db
                logger.warn("Failed to retrieve token from db: " + e.message)
                // An unreadable token is deleted so later calls do not fail the same way; token
                // stays null, so a challenge here leads straight to the full flow.
                tokenStore.deleteToken(endpoint)
            }
            if (oauth2Processor.isAuthenticated(request.url) || request.tag(NoAuthorizationTag::class.java) != null) {
                // do not send token for general HTTP POST to endpoint and HTTP requests that don't require authorization
                request = request.newBuilder().removeHeader(AUTHORIZATION_HEADER_NAME).build()
            } else if (token != null && token.accessToken.isNotEmpty()){
                // A caller-supplied Authorization header is kept and the stored token is not
                // applied.
                if (request.header(AUTHORIZATION_HEADER_NAME) != null) {
                    logger.debug("Authorization header already present")
                } else {
                    request = updateAuthorizationHeader(request, token)
                }
            }
        }
        // Snapshot of the token actually sent; performFlow compares it with the stored token to
        // see whether another thread has already replaced it.
        val earlierTokenValue = token
        var response: Response
        try {
            response = chain.proceed(request)
        } catch (e: StreamResetException) {
            // OkHttp may run into StreamResetException in some cases itself
            logger.debug("okhttp runs into unexpected stream reset exception: ", e)
            when (request.tag(OAuth2Processor.Tag::class.java)) {
                // Stream resets on normal requests get a token from performFlow and are resent
                // once; on token requests the exception is rethrown.
                null -> return chain.proceed(
                    updateAuthorizationHeader(
                        request,
                        performFlow(earlierTokenValue, request.url.toString(), chain.call())
                    )
                )
                else -> throw e
            }
        }

        val endpoint = request.url.toString()
        if (isChallenge(response) && response.request.tag(OAuth2Processor.Tag::class.java) == null) {
            // The challenge response is discarded, so its body is closed before the request is
            // sent again.
            response.body?.close()

            // In the case where the challenge is 401, the token being sent may still be valid and not expired,
            // so the authentication flow is always performed in that case.
            var eventProcessed = false
            // A 400 challenge while a token was sent is replayed once with the same token; the
            // flow only runs if the replay answers with a bearer 401.
            if (isChallenge400(response) && earlierTokenValue != null && earlierTokenValue.accessToken.isNotEmpty()) {
                request = updateAuthorizationHeader(request, earlierTokenValue)
                eventProcessed = true
                // repeat the original network request
                // no retries occur in this case which is why we do not take care of multiple state transitions
                response = chain.proceed(request)
            }
            // Reached for a bearer 401, whether first or after the replay, and for any challenge
            // when no usable token was sent.
            if (isChallenge401(response) || earlierTokenValue == null || earlierTokenValue.accessToken.isEmpty()) {
                if (eventProcessed) {
                    // close the 401 response here before proceeding second OAuth request
                    // including this in the second call leads to a stream related exception being thrown
                    response.body?.close()
                }
                // we need to authenticate again
                return chain.proceed(
                    updateAuthorizationHeader(
                        request,
                        performFlow(earlierTokenValue, endpoint, chain.call())
                    )
                )
            }
        }
        // Non-challenge responses, and replays that did not end in a bearer 401, are returned
        // unchanged.
        return response
    }

    private fun performFlow(currentToken: OAuth2Token?, endpoint: String, call: Call): OAuth2Token {
        // Queued before locking so queuedCalls shows calls blocked behind a running flow; removed
        // once the lock is held.
        queue.add(call)
        flowLock.withLock {
            queue.remove(call)
            // Cleared in finally, so it is null again whether the flow returns or throws.
            authenticatingCall = call
            try {
                // another thread may have tried to refresh/authenticate an OAuth2 token
                // if we have one and it is still the same, we try to get another one
                val storedToken: OAuth2Token? = try {
                    tokenStore.getToken(endpoint)
                } catch (e: Exception) {
                    //sometimes getToken may throw exception, just ignore it and clean up db
                    logger.warn("Failed to retrieve token from db: " + e.message)
                    tokenStore.deleteToken(endpoint)
                    null
                }
                // Another thread stored a different token while this call waited, so it is reused
                // without a new flow.
                if (storedToken != null && storedToken != currentToken) {
                    return storedToken
                }
                // only try to refresh if current token exists
                val authException: HttpException?
                if (storedToken != null) {
                    // only try once to refresh unless have refresh token, otherwise replay current request
                    if (storedToken.refreshToken != null && oauth2Processor.responseType.equals("code", true)) {
                        logger.debug("Refreshing the access token")
                        try {
                            // access token has expired - request refresh
                            val refreshed = oauth2Processor.refresh(storedToken)
                            tokenStore.storeToken(refreshed, endpoint)
                            return refreshed
                        } catch (e: IOException) {
                            // maybe the refresh token has expired - start the full OAuth flow
                            // check http response if exception is related to authentication
                            authException = e.cause as? HttpException
                            // Only a 400 or 401 from the refresh falls through to full
                            // authentication; any other IOException propagates and the stored
                            // token is kept.
                            if (authException != null && (authException.code() == 400 || authException.code() == 401)) {
                                logger.debug("Refreshing OAuth2 token failed trying to authenticate again.", e)
                                tokenStore.deleteToken(endpoint)
                                // continue with OAuth authentication description below
                            } else {
                                throw e
                            }
                        }
                    } else {
                        logger.debug("Refresh for token not supported. Removing token.")
                        // A token that cannot be refreshed is removed so it is never sent again.
                        tokenStore.deleteToken(endpoint)
                        authException = null
                        // continue with OAuth authentication description below
                    }
                } else {
                    authException = null
                    // No token available - authenticate
                }
                // authenticate
                return when {
                    // A new token must not be retrieved automatically for silent calls, read-only token requests
                    // or silent interceptors.
                    call.request().tag(SilentCallTag::class.java) != null || oauth2Processor.isRequestReadonlyToken || silent -> {
                        // stop retrieving token - the request will fail and return an IOException
                        logger.debug("Request was marked as silent, don't retrieve new token automatically.")
                        // A null result leads to the IOException below instead of prompting for
                        // new credentials.
                        null
                    }
                    else -> { // we try to authenticate again, if token is null or if refresh has not been attempted
                        val newToken = oauth2Processor.authenticate()
                        // Fired only after authenticate succeeds, not for refreshed or reused
                        // tokens.
                        ApplicationStates.fireEvent(SDKEvent.HostTokenRenewed)
                        newToken
                    }
                }?.also {
                    // have a new token, keep it and continue
                    logger.debug("OAuth2 authentication finished.  Replaying request.")
                    tokenStore.storeToken(it, endpoint)
                    return it
                } ?: run {
                    // no retry, or not authenticated - keep throwing the authorization error to the UI
                    logger.debug("Failed to get OAuth2 token.")
                    // The cause is the refresh HttpException when refresh failed with 400 or 401,
                    // otherwise null.
                    throw IOException("Failed to get OAuth2 token.", authException)
                }
            } finally {
                authenticatingCall = null
            }
        }
    }

    /**
     * Clones the interceptor, sharing the OAuth2 processor and the token store, while the authentication flow is
     * dedicated for each interceptor.
     *
     * @return a cloned [OAuth2Interceptor] instance that is silent, i.e. doesn't allow new token retrieval.
     */
    fun cloneSilent(): OAuth2Interceptor {
        // The copy shares processor and store but has its own lock and queue, so its calls never
        // wait on flows of this interceptor.
        val copy = OAuth2Interceptor(this.oauth2Processor, this.tokenStore)
        copy.silent = true
        return copy
    }

    private fun updateAuthorizationHeader(request: Request, token: OAuth2Token?): Request {
        if (token == null) {
            // A missing token surfaces as IOException, which OkHttp reports as a failed call.
            throw IOException("Access Token missing for OAuth2 Token")
        }
        logger.debug("Returning request with bearer token")
        return request.newBuilder()
            .header(AUTHORIZATION_HEADER_NAME, "Bearer ${token.accessToken}")
            .build()
    }

    private fun isChallenge(response: Response): Boolean {
        val is400 = isChallenge400(response)
        return is400 || isChallenge401(response)
    }

    companion object {
        private const val AUTHORIZATION_HEADER_NAME = "Authorization"
        private val logger = LoggerFactory.getLogger(OAuth2Interceptor::class.java)
    }

    private fun isChallenge400(response: Response): Boolean {
        // Only a 400 whose x-smp-authentication-status header equals "1000" counts as a challenge;
        // other 400s pass through.
        return response.code == 400 && response.header("x-smp-authentication-status").let {
            it != null && it == "1000"
        }
    }

    private fun isChallenge401(response: Response): Boolean {
        // A 401 counts only when WWW-Authenticate mentions bearer in any case; a 401 without that
        // header is returned as is.
        return response.code == 401 && response.header("www-authenticate")?.lowercase(Locale.getDefault())?.contains("bearer") ?: false
    }
}
