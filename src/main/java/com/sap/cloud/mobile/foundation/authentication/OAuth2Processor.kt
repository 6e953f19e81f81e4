package com.sap.cloud.mobile.foundation.authentication

import android.net.Uri
import android.util.Base64
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.model.AbstractOAuthClient
import com.sap.cloud.mobile.foundation.model.OAuthClient
import com.sap.cloud.mobile.foundation.model.OAuthConfig
import com.sap.cloud.mobile.foundation.networking.HttpException
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This class provides the **OAuth 2.0** interface to manage GrantTypes. The implementation depends
 * on the GrantType and uses *authentication_code* authentication flow.
 *
 * This abstract class is used as a base class.
 */
abstract class OAuth2Processor {

    protected lateinit var oAuthConfig: OAuthConfig

    protected lateinit var oAuthClient: AbstractOAuthClient

    var responseType = ""
    /**
     * The optional scope.
     */
    var scope = ""
    /**
     * The optional state.
     */
    var state = ""
    /**
     * The optional client secret.
     */
    var secret = ""
    /**
     * Value of the readonlytoken request parameter, defaults to false which should not be changed
     * in most cases.
     */
    var isRequestReadonlyToken = false
    /**
     * Flag for enabling PKCE, defaults to true which is recommended for all clients.
     */
    var enablePKCE = true

    /**
     * Tag attached to the token requests.
     */
    class Tag

    private var client: OkHttpClient? = null
    /**
     * Holds the verifier from the last authenticationUri read. requestToken sends it back to prove
     * it holds the same pair.
     */
    private var codeVerifier = ""
    private var codeChallenge = ""

    /**
     * Creates a oauth config from legacy [OAuth2Configuration] and constructs processor with it.
     * @param oauth2Configuration The legacy OAuth2Configuration
     */
    @Deprecated("Deprecated since 3.4", ReplaceWith("OAuth2Processor(OAuthConfig)"))
    constructor(oauth2Configuration: OAuth2Configuration) : this(OAuthConfig.Builder()
        .authorizationEndpoint(oauth2Configuration.authUrl)
        .tokenEndpoint(oauth2Configuration.tokenUrl)
        .addOauthClient(OAuthClient.Builder()
            .clientID(oauth2Configuration.clientId)
            .redirectURL(oauth2Configuration.redirectUrl)
            .grantType("authorization_code")
            .build() as AbstractOAuthClient)
        .build()) {

        // The legacy configuration's responseType replaces the "code" default. refresh then fails
        // unless it equals "code".
        this.responseType = oauth2Configuration.responseType
        this.scope = oauth2Configuration.scope
        this.state = oauth2Configuration.state
        this.secret = oauth2Configuration.secret
    }

    /**
     * Creates a oauth config from legacy [OAuth2Configuration] and constructs processor with it.
     * @param oauth2Configuration The legacy OAuth2Configuration
     * @param client the OkHttp Client to be used. If null, the {@link ClientProvider#get()} will be used.
     */
    @Deprecated("Deprecated since 3.4", ReplaceWith("OAuth2Processor(OAuthConfig, AbstractOAuthClient, OkHttpClient)"))
    constructor(oauth2Configuration: OAuth2Configuration, client: OkHttpClient?) : this(oauth2Configuration) {
        // Runs after the delegated constructor, so only the HTTP client differs from the
        // single-argument form.
        this.client = client
    }

    /**
     * Creates a processor with pre-configured [OAuthConfig], using its first client.
     *
     * @param oAuthConfig The OAuthConfig
     */
    constructor(oAuthConfig: OAuthConfig) {
        this.oAuthConfig = oAuthConfig
        // Throws if the config has no clients. A client that is not an AbstractOAuthClient fails
        // the cast.
        this.oAuthClient = oAuthConfig.allOAuthClients[0] as AbstractOAuthClient
        this.responseType = "code"
    }

    /**
     * Creates a processor with pre-configured [OAuthConfig] and a [AbstractOAuthClient].
     *
     * @param oAuthConfig The OAuthConfig
     * @param oAuthClient The AbstractOAuthClient
     * @param client the OkHttp Client to be used. If null, the [ClientProvider.get()] will be used.
     */
    constructor(oAuthConfig: OAuthConfig, oAuthClient: AbstractOAuthClient?, client: OkHttpClient?) {
        this.oAuthConfig = oAuthConfig
        // When no client is passed, the first client of the config is used, with the same
        // empty-list and cast failures as above.
        this.oAuthClient = oAuthClient ?: oAuthConfig.allOAuthClients[0] as AbstractOAuthClient
        this.client = client
        this.responseType = "code"
    }

    /**
     * Returns the OkHttp Client to be used. Falls back to [ClientProvider.get()] if client is not set.
     *
     * @return The OkHttp Client
     */
    protected val oKHttpClient: OkHttpClient
        get() = client ?: ClientProvider.get()

    /**
     * Should be overridden by the subclasses with actual authentication flows as per the grantType.
     *
     * @return `OAuth2Token` and `OAuth2Error:IO` if there is a failure.
     */
    @Throws(IOException::class)
    abstract fun authenticate(): OAuth2Token

    /**
     * Cancels the authentication.
     */
    abstract fun cancelAuthentication()

    /**
     * Checks if the application is authenticated for authorization_code flow.
     *
     * @param url The `URL` the response is received from.
     * @return `true` if the application is authenticated with a token.
     */
    fun isAuthenticated(url: HttpUrl): Boolean {
        // In readonly-token mode, any cookie stored for the URL counts as authenticated. Otherwise
        // the global ApplicationStates flag decides.
        return if (isRequestReadonlyToken) {
            // If there are cookies for the url then consider the user as authenticated.
            oKHttpClient.cookieJar.loadForRequest(url).isNotEmpty()
        } else ApplicationStates.authenticated
    }

    /**
     * Calling token endpoint with code, and get the response back.
     */
    @Throws(IOException::class)
    protected fun requestToken(code: String): OAuth2Token {
        val builder = Uri.parse(oAuthConfig.tokenEndpoint).buildUpon()
        // readonlytoken is added only to the code exchange. refresh never sends it.
        if (isRequestReadonlyToken) {
            builder.appendQueryParameter("readonlytoken", "true")
        }
        val tokenEndpoint: String = builder.toString()
        val body: RequestBody
        // The verifier is sent only when PKCE is on, matching the code_challenge sent in
        // authenticationUri.
        if (this.enablePKCE) {
            val bodyParams = String.format(
                    TOKEN_REQUEST_HTTP_BODY_PARAMETERIZED_PKCE,
                    oAuthClient.clientID,
                    code,
                    "authorization_code",
                    oAuthClient.redirectURL,
                    codeVerifier)
            body = bodyParams.toRequestBody(TOKEN_REQUEST_CONTENT_TYPE.toMediaTypeOrNull())
        } else {
            val bodyParams = String.format(
                    TOKEN_REQUEST_HTTP_BODY_PARAMETERIZED,
                    oAuthClient.clientID,
                    code,
                    "authorization_code",
                    oAuthClient.redirectURL)
            body = bodyParams.toRequestBody(TOKEN_REQUEST_CONTENT_TYPE.toMediaTypeOrNull())
        }

        val request = Request.Builder()
                .url(tokenEndpoint)
                .post(body)
                .tag(Tag::class.java, Tag())
                .build()
        // use() closes the response on every path, including the throws below.
        return oKHttpClient.newCall(request).execute().use { response ->

            // Credentials valid
            if (!response.isSuccessful) {
                // Reading the error body here consumes it, so it cannot be read again afterwards.
                logger.error(
                    "Token request failed with HTTP code {} and body: {}",
                    response.code,
                    response.body?.string()
                )
                throw IOException(HttpException(response))
            }
            // A call made through execute() always has a body, so the non-null assertion only
            // applies once the status check has passed.
            val responseBody = response.body!!
            logger.debug("OAuth token requested successfully.")
            // Process to retrieve AuthToken
            val jsonString = responseBody.string()
            OAuth2Token.createOAuth2TokenFromJsonString(jsonString)

        }
    }

    /**
     * Returns the url for authentication.
     *
     * @return `String`, and must not be null.
     */
    protected val authenticationUri: String
        get() {
            // Every read of this property regenerates the verifier. requestToken must therefore
            // follow the last read, or the token endpoint will reject the code.
            generatePKCE()
            var uriBuilt = Uri.parse(oAuthConfig.authorizationEndpoint).buildUpon()
                    .appendQueryParameter("client_id", oAuthClient.clientID)
                    .appendQueryParameter("response_type", responseType)
                    .appendQueryParameter("redirect_uri", oAuthClient.redirectURL)
            if (enablePKCE) {
                uriBuilt = uriBuilt.appendQueryParameter("code_challenge", codeChallenge)
                // The two values are equal only in the plain fallback. Leaving out
                // code_challenge_method then makes the server assume "plain", as RFC 7636
                // specifies.
                if (codeChallenge != codeVerifier) {
                    uriBuilt = uriBuilt.appendQueryParameter("code_challenge_method", "S256")
                }
            }
            if (scope.isNotEmpty()) {
                uriBuilt = uriBuilt.appendQueryParameter("scope", scope)
            }
            if (state.isNotEmpty()) {
                uriBuilt = uriBuilt.appendQueryParameter("state", state)
            }
            return uriBuilt.build().toString()
        }

    /**
     * Refresh the token based on the current token. If the current `OAuth2Token` has a **refresh_token**, it is used
     * to generate a new access token by using [GrantType.REFRESH_TOKEN] refresh_token flow.
     *
     * @param token `OAuth2Token`
     * @return A new`OAuth2Token`
     * @throws IOException $ERROR:IO
     */
    @Throws(IOException::class)
    open fun refresh(token: OAuth2Token): OAuth2Token {
        // Refresh_token exist
        if (token.refreshToken.isNullOrEmpty() || !responseType.equals("code", ignoreCase = true)) {
            // The current token doesn't contain refresh token or responseType is not supported
            throw IOException("Refresh token is not valid.")
        }
        val bodyParams = String.format(TOKEN_REFRESH_HTTP_BODY_PARAMETERIZED, token.refreshToken, oAuthClient.clientID)
        val body = bodyParams.toRequestBody(TOKEN_REQUEST_CONTENT_TYPE.toMediaTypeOrNull())
        val request: Request = Request.Builder()
                .url(oAuthConfig.tokenEndpoint)
                .post(body)
                .tag(Tag::class.java, Tag())
                .build()
        oKHttpClient.newCall(request).execute().use { response ->
            // Credentials valid
            if (response.code != 200) {
                logger.error("Unexpected code on token refresh request: {}. Throwing HttpException.", response.code)
                throw IOException(HttpException(response))
            }
            val responseBody = response.body!!
            logger.debug("OAuth token refreshed successfully.")
            // Process to retrieve AuthToken
            return OAuth2Token.Builder(responseBody.byteStream())
                    .build()
        }
    }

    /**
     * Creates a fresh PKCE pair when enabled. 64 random bytes encode to an 86-character base64url
     * verifier with no padding or line breaks, which falls within the 43 to 128 characters that
     * RFC 7636 allows.
     */
    private fun generatePKCE() {
        if (enablePKCE) {
            val sr = SecureRandom()
            val code = ByteArray(64)
            sr.nextBytes(code)
            codeVerifier = Base64.encodeToString(code, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            // The challenge is the base64url form of the 32-byte SHA-256 digest of the verifier's
            // ASCII bytes, which is always 43 characters.
            codeChallenge = try {
                val bytes: ByteArray = codeVerifier.toByteArray(Charset.forName("UTF-8"))
                val md = MessageDigest.getInstance("SHA-256")
                md.update(bytes, 0, bytes.size)
                val digest = md.digest()
                Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            } catch (e: NoSuchAlgorithmException) {
                logger.error("Cannot get SHA-256 algorithm: ", e)
                // If SHA-256 is unavailable, the challenge falls back to the verifier itself,
                // which is the "plain" PKCE method.
                codeVerifier
            }
        }
    }

    companion object {
        // HTTP related
        const val TOKEN_REQUEST_CONTENT_TYPE = "application/x-www-form-urlencoded"

        // HTTP related
        private const val TOKEN_REFRESH_HTTP_BODY_PARAMETERIZED = "grant_type=refresh_token&refresh_token=%s&client_id=%s"
        private const val TOKEN_REQUEST_HTTP_BODY_PARAMETERIZED_PKCE = "client_id=%s&code=%s&grant_type=%s&redirect_uri=%s&code_verifier=%s"
        private const val TOKEN_REQUEST_HTTP_BODY_PARAMETERIZED = "client_id=%s&code=%s&grant_type=%s&redirect_uri=%s"

        @JvmField
        val logger: Logger = LoggerFactory.getLogger(OAuth2Processor::class.java)
    }
}
