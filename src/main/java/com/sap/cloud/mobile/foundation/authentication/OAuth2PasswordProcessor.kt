package com.sap.cloud.mobile.foundation.authentication

import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent
import com.sap.cloud.mobile.foundation.model.OAuthClientPassword
import com.sap.cloud.mobile.foundation.model.OAuthConfig
import com.sap.cloud.mobile.foundation.networking.HttpException

import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.Objects

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * OAuth2 Processor for the password authorization flow.
 *
 * @param [oAuthConfig] OAuth configuration required.
 * @param [oAuthClient] OAuth client configuration.
 * @param [okHttpClient] Optional OkHttp client for OAuth2 requests.
 */
class OAuth2PasswordProcessor(oAuthConfig: OAuthConfig, oAuthClient: OAuthClientPassword?, okHttpClient: OkHttpClient?) :
    OAuth2Processor(oAuthConfig, oAuthClient, okHttpClient) {

    /**
     * @param [oAuthConfig] OAuth configuration required.
     */
    constructor(
        oAuthConfig: OAuthConfig
    ) : this(oAuthConfig, null, null)

    /**
     * Filled positionally: grant type first, then passcode.
     */
    private val parameters = "grant_type=%s&passcode=%s"

    /**
     * Cancels the authentication process. Must provide an override implementation (even if doing nothing) for
     * compatibility with abstract base class.
     */
    override fun cancelAuthentication() {
        // nothing to cancel
    }

    /**
     * Start the regular authentication flow.
     *
     * @return Returned token.
     * @throws [IOException] Thrown when fail to authenticate.
     */
    @Throws(IOException::class)
    override fun authenticate(): OAuth2Token {
        // Checked before any network work, since the token request below blocks the calling
        // thread.
        ThreadSafety.checkWorker()
        if ((oAuthClient as OAuthClientPassword).readonlypasscode != null){
            // get readonly token in the background as a IO Thread via coroutine on main thread scope
            MainScope().launch(Dispatchers.IO + object: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    logger.warn(exception.message, exception)
                }
            }) {
                // Afterwards set the readonly token to ApplicationState as an Event
                ApplicationStates.fireEvent(SDKEvent.ReadonlyTokenGot(this@OAuth2PasswordProcessor.requestOAuth2TokenIsReadonly(true)))
            }
        }
        // The regular token is always requested synchronously, whatever happens to the readonly
        // request.
        return requestOAuth2TokenIsReadonly(false)
    }

    /**
     * This function will request an OAuth2Token, and if need a Readonly Token
     */
    private fun requestOAuth2TokenIsReadonly(isReadonlyTokenRequested: Boolean): OAuth2Token {
        val password = oAuthClient as OAuthClientPassword
        val passcode = if (isReadonlyTokenRequested) password.readonlypasscode else password.passcode
        val formatted = String.format(parameters, password.grantType, passcode?.let { URLEncoder.encode(it, "UTF-8") })
        val body = formatted.toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())
        // The OAuth2Processor.Tag makes OAuth2Interceptor leave this request untouched and skip
        // its challenge handling.
        val request = Request.Builder()
            .url(oAuthConfig.tokenEndpoint)
            .post(body)
            .header("Authorization", Credentials.basic(password.clientID, secret))
            .addHeader("Accept", "application/json")
            .tag(OAuth2Processor.Tag::class.java, OAuth2Processor.Tag()).build()
        // use closes the response on every path, including the error branch.
        oKHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logger.error("Token request failed with HTTP code {} and body: {}", response.code, response.body?.string())
                // The HttpException is passed as the cause; OAuth2Interceptor reads it from the
                // cause to tell 400 and 401 apart from other failures.
                throw IOException(HttpException(response))
            }
            Objects.requireNonNull<ResponseBody>((response.body))
            logger.debug("OAuth token returned successfully.")
            val stream: InputStream = response.body!!.byteStream()
            // The body is parsed inside use, before the response is closed.
            return OAuth2Token.Builder(stream).build()
        }
    }
}
