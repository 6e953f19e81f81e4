package com.sap.cloud.mobile.foundation.ext

import android.app.Application
import android.os.SystemClock
import com.sap.cloud.mobile.foundation.authentication.OAuth2BrowserProcessor
import com.sap.cloud.mobile.foundation.authentication.OAuth2Interceptor
import com.sap.cloud.mobile.foundation.authentication.OAuth2Token
import com.sap.cloud.mobile.foundation.authentication.OAuth2TokenStore
import com.sap.cloud.mobile.foundation.authentication.OAuth2WebOption
import com.sap.cloud.mobile.foundation.authentication.OAuth2WebViewProcessor
import com.sap.cloud.mobile.foundation.common.SDKUtils
import com.sap.cloud.mobile.foundation.common.SettingsParameters
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationState
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.MobileService
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer
import com.sap.cloud.mobile.foundation.model.AbstractOAuthClient
import com.sap.cloud.mobile.foundation.model.AppConfig
import com.sap.cloud.mobile.foundation.model.OAuth
import com.sap.cloud.mobile.foundation.model.OAuthClient
import com.sap.cloud.mobile.foundation.networking.AppHeadersInterceptor
import com.sap.cloud.mobile.foundation.networking.CsrfTokenInterceptor
import com.sap.cloud.mobile.foundation.networking.PassportInterceptor
import com.sap.cloud.mobile.foundation.safetynet.AttestationInterceptor
import com.sap.cloud.mobile.foundation.safetynet.AttestationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Base Application Extension Service for Android that requires a valid [OAuthClient] for OAuth access token.
 * This service takes care of the lifecycle of the tokens for the different users that are logged into the device.
 * It also provides tools to instrument the HTTP calls against the backend with the adequate OAuth tokens (read below).
 *
 * [AppExtensionService] extends [MobileService] and receives changes in the state of the hosting application
 * through [onStateChange].
 *
 *  ATTENTION
 * This class and all dependent methods are only available to be used when the app config(which is being used by the app) includes primary authentication
 * configuration that is based on OAuth.
 *
 * #### Example ####
 * Typically the extending class should be obtained by using `SDKInitializer.getService(AppExtensionService::class)`
 *
 * Example:
 *
 * `val appExtService = SDKInitializer.getService(AppExtensionService::class)`
 *
 *
 */
class AppExtensionService @JvmOverloads constructor(
    appConfig: AppConfig? = null,
    private val clientFilter: ((List<AbstractOAuthClient>) -> OAuthClient)? = null,
    private val serviceReadyListener: ((Boolean) -> Unit)? = null
): MobileService() {
    private var currentAppConfig = appConfig

    /**
     * Return the AppConfig being used by this service, or null if it is not valid.
     */
    val appConfig: AppConfig?
        get() = if (isValidAppConfig(currentAppConfig)) currentAppConfig else null

    /**
     * This is set by the ReadonlyTokenGot state and used on the next user switch.
     */
    internal var readonlyToken: OAuth2Token? = null
    private var tokenExchangeTimer: Timer? = null
    /**
     * Holds the elapsedRealtime of the last logout request, which is used to debounce repeated
     * calls.
     */
    private var latestClearSessionTime: Long = 0

    internal var currentToken: OAuth2Token? = null
    internal var currentUserId: String? = null
    internal lateinit var store: AppExtensionStore

    /**
     * This class and all its related methods are to support the OAuth authentication used by the ApplicationExtension.
     * [OAuth2WebOption] defines the options for what UI to use when a browser-based authentication flow is invoked.
     * Note that setting CCT option while it is not supported by the platform does not have the impact.
     * Default is OAuth2WebOption.WEB_VIEW.
     */
    var webOptionForAuth: OAuth2WebOption = OAuth2WebOption.WEB_VIEW
        set(value) {
            // If Chrome Custom Tab is not supported, level down to use WEB_VIEW
            field = if (!SDKCustomTabsLauncher.customTabsSupported(application) && value == OAuth2WebOption.CCT) OAuth2WebOption.WEB_VIEW else value
        }

    /**
     * Choose to enable "Proof Key for Code Exchange (PKCE)" when requesting an OAuth2 token.
     * Default is "true" --- to enable PKCE.
     */
    var enablePKCEForOAuth: Boolean = true

    override fun init(application: Application, apiKey: String?)  {
        super.init(application, apiKey)
        store = AppExtensionStore(application)
        store.openStore()

        // Setup finishes asynchronously, so the service is not ready when init returns. A config
        // stored in the database wins over the constructor config. The constructor config is saved
        // only when none is stored and it is valid.
        MainScope().launch {
            store.getAppConfig()?.let {
                logger.debug("Restore app config from database.")
                currentAppConfig = it
            } ?: run {
                logger.debug("app config not saved into database yet.")
                currentAppConfig?.let {
                    if (isValidAppConfig(it)) {
                        store.saveAppConfig(it)
                    }
                }
            }

            // The listener gets true only when a current user token was stored earlier; otherwise
            // it gets false.
            store.getCurrentUserToken()?.let {
                currentUserId = it.first
                currentToken = OAuth2Token.createOAuth2TokenFromJsonString(it.second)
                serviceReadyListener?.invoke(true)
            } ?: serviceReadyListener?.invoke(false)
        }
    }

    override fun onStateChange(state: ApplicationState) {
        when (state) {
            is ApplicationState.UserLogoutEnded -> {
                onUserLogoutOrRegistrationDeleted(state.userId)
            }
            is ApplicationState.OnUserSwitch -> {
                MainScope().launch {
                    switchUser(state,this@AppExtensionService)
                }.invokeOnCompletion {
                    this.readonlyToken?.let {
                        MainScope().launch {
                           exchangeReadonlyTokenForUser(this@AppExtensionService, state, it)
                        }
                    }?: run {
                        exchangeTokenForUser()
                    }
                }
            }
            is ApplicationState.HostTokenRenewed -> {
                exchangeTokenForUser()
            }
            is ApplicationState.ReadonlyTokenGot -> {
                readonlyToken = state.readonlyToken
            }
            else -> super.onStateChange(state)
        }
    }

    /**
     * Clear the current session of `read only access token` from server. This is provided to facilitate multiple users on single device.
     * This is called when, for example, the existing user is logged-out.
     * It assumes the client has obtained a proper OAuth `read only access token` for the current userId.
     */
    private suspend fun clearServerSession() = withContext(Dispatchers.IO) {
        // Skip if a session clear was already requested within the last DEF_TIME_SPAN milliseconds.
        if (SystemClock.elapsedRealtime() - latestClearSessionTime < DEF_TIME_SPAN) {
            return@withContext
        }
        // The timestamp is taken before the request is sent, so a second call within DEF_TIME_SPAN
        // is skipped even if the first logout fails.
        latestClearSessionTime = SystemClock.elapsedRealtime()
        try {
            // With no user, token or valid config this throws. The catch below logs it, so logout
            // never propagates an error.
            val okHttpClient = buildReadonlyOkHttpClient() ?:
                        throw IllegalStateException("AppExtensionService not ready.")

            currentAppConfig?.let {
                val logoutUrl = it.serviceUrl + "mobileservices/sessions/v2/logout"
                val request = Request.Builder()
                    .method("POST", "".toRequestBody())
                    .url(logoutUrl)
                    .build()
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException(response.message)
                    }
                    logger.debug("Readonly session cleared.")
                }
            }
        } catch (exc: Exception) {
            // Not to throw exception from here.
            logger.debug("Not be able to clear readonly session: ${exc.message}")
        }
    }

    private fun onUserLogoutOrRegistrationDeleted(userId: String?) {
        MainScope().launch {
            // The server logout runs before the token is deleted, because
            // buildReadonlyOkHttpClient returns null once the store has no token for the current
            // user.
            clearServerSession()
            (userId ?: currentUserId)?.let {
                store.deleteUserToken(it)
            }
            ReadonlyCookieJar.getInstance(application).clearCookies()
            currentUserId = null
            currentToken = null

            serviceReadyListener?.invoke(false)
        }
    }

    private fun exchangeTokenForUser() {
        // Need to trigger OAuth token exchange when backend server is configured with OAuth
        // AND Network is available.
        if (currentAppConfig?.primaryAuthenticationConfig is OAuth && ApplicationStates.isNetworkAvailable) {
            // Cancelling the pending timer makes renewals collapse into one. Three triggers 1000
            // ms apart lead to a single renewUserToken call, 4000 ms after the last trigger.
            tokenExchangeTimer?.cancel()
            tokenExchangeTimer = Timer().apply {
                schedule(object: TimerTask(){
                    override fun run() {
                        MainScope().launch {
                            renewUserToken(this@AppExtensionService)
                        }
                    }
                }, DEF_TIME_SPAN)
            }
        }
    }

    internal suspend fun doExchange(appConfig: AppConfig, userId: String)
        = withContext(Dispatchers.IO){
            // This cast throws unless the config's primary authentication is OAuth; callers must
            // check first.
            val authConfig = appConfig.primaryAuthenticationConfig as OAuth
            val oAuthConfig = authConfig.config
            val oAuthClient = clientFilter?.let {
                    val clients = oAuthConfig.allOAuthClients
                    it(clients)
                } ?: oAuthConfig.allOAuthClients[0]

            val okHttpClient = prepareHttpClient()
            val oAuth2Processor = when(webOptionForAuth) {
                OAuth2WebOption.CCT -> OAuth2BrowserProcessor(oAuthConfig, oAuthClient, okHttpClient, OAuth2WebOption.CCT)
                OAuth2WebOption.WEB_VIEW -> OAuth2WebViewProcessor(oAuthConfig, oAuthClient, okHttpClient)
                OAuth2WebOption.BROWSER -> OAuth2BrowserProcessor(oAuthConfig, oAuthClient, okHttpClient, OAuth2WebOption.BROWSER)
            }.apply {
                isRequestReadonlyToken = true
                enablePKCE = enablePKCEForOAuth
            }

            // On success the token is the block's value. On failure the listener gets false and no
            // token is returned, so callers must not assume a token.
            try {
                val oAuth2Token = oAuth2Processor.authenticate() ?:
                    throw IllegalStateException("Token not retrieved.")
                currentUserId = userId
                currentToken = oAuth2Token
                store.saveUserToken(userId, oAuth2Token, true)
                serviceReadyListener?.invoke(true)
                oAuth2Token
            } catch (exc: Exception) {
                logger.warn("Unable to retrieve the token: ${exc.message}")
                serviceReadyListener?.invoke(false)
            }
    }

    override fun reset() {
        // The server session is cleared before the store is reset, while the current user's token
        // can still be read.
        MainScope().launch {
            clearServerSession()
            store.reset()
            ReadonlyCookieJar.getInstance(application).reset()
        }
    }

    /**
     * Set / update [AppConfig] related to this service.
     *
     * @param appConfig  New [AppConfig] object to set / update.
     * @param replace By default the new App Config replaces the old one only when there is no App Config.
     *               Set this parameter to true to force the replacement of the old App Config.
     */
    @JvmOverloads
    suspend fun updateAppConfig(appConfig: AppConfig?, replace: Boolean = false) {
        var save = true
        // Without replace, any config already in the store blocks the update.
        if (!replace) {
            store.getAppConfig()?.let {
                save = false
            }
        }

        if (save) {
            // An invalid or null config is only logged; the current config stays unchanged.
            if (!isValidAppConfig(appConfig)) {
                logger.warn("Trying to save an invalid app config into extension service database: $appConfig")
            } else {
                // isValidAppConfig returns false for null, so appConfig is non-null here.
                store.saveAppConfig(appConfig!!)
                currentAppConfig = appConfig
            }
        }
    }

    internal fun prepareHttpClient(): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()

        // This throws if no app config is set; callers must ensure one exists.
        val settings = SettingsParameters(application, currentAppConfig!!)
        okHttpClientBuilder.apply {
            addInterceptor(AppHeadersInterceptor(settings))
            connectTimeout(30, TimeUnit.SECONDS)
            cookieJar(ReadonlyCookieJar.getInstance(application))
        }

        currentAppConfig!!.let {
            okHttpClientBuilder.addInterceptor(CsrfTokenInterceptor(it.serviceUrl))
            okHttpClientBuilder.addInterceptor(PassportInterceptor())
            // The attestation interceptor is added only when an AttestationService is registered.
            SDKInitializer.getService(AttestationService::class)?.let {attService ->
                okHttpClientBuilder.addInterceptor(AttestationInterceptor(attService, true))
            }
        }

        return okHttpClientBuilder.build()
    }

    /**
     * Build a okHttp client instance with OAuth interceptor.
     * This is used purely for data transmission corresponding to current userId and token.
     * This requires that the [AppConfig] is available and has OAuth configurations. Otherwise,
     * null will be returned.
     */
    fun buildReadonlyOkHttpClient(): OkHttpClient? {
        // The constraint here is that we need a valid userId with corresponding valid token in the computation result.
        // Otherwise, no token infos are available and the resulted okHttp client could not be used at all.
        if (currentUserId == null || currentToken == null || !isValidAppConfig(currentAppConfig)) {
            logger.debug("Not ready to construct okHttp client yet.")
            return null
        }

        currentUserId?.let {
            // The store is unset if init has not run yet. A token held in memory but missing from
            // the database is cleared, so later calls also return null until a new exchange.
            if (!::store.isInitialized || store.getUserTokenById(it) == null) {
                logger.debug("No token in db for current user.")
                currentToken = null
                return null
            }
        }

        // The earlier isValidAppConfig check guarantees an OAuth primary config, so this cast
        // holds.
        val authConfig = currentAppConfig!!.primaryAuthenticationConfig as OAuth
        val oAuthConfig = authConfig.config
        val oAuthClient = clientFilter?.let {
                val clients = oAuthConfig.allOAuthClients
                it(clients)
            } ?: oAuthConfig.allOAuthClients.first()

        val okHttpClient = prepareHttpClient()
        val oAuth2Processor = when(webOptionForAuth) {
            OAuth2WebOption.CCT -> OAuth2BrowserProcessor(oAuthConfig, oAuthClient, okHttpClient, OAuth2WebOption.CCT)
            OAuth2WebOption.WEB_VIEW -> OAuth2WebViewProcessor(oAuthConfig, oAuthClient, okHttpClient)
            OAuth2WebOption.BROWSER -> OAuth2BrowserProcessor(oAuthConfig, oAuthClient, okHttpClient, OAuth2WebOption.BROWSER)
        }.apply {
            isRequestReadonlyToken = true
            enablePKCE = enablePKCEForOAuth
        }

        // Tokens are read and written under the user id captured at build time, not a later
        // currentUserId.
        val tokenStore: OAuth2TokenStore = AppExtensionOAuthTokenStore(store, currentUserId!!)
        return SDKUtils.addUniqueInterceptor(
            okHttpClient,
            OAuth2Interceptor(oAuth2Processor, tokenStore),
            false
        )
    }

    /**
     * Valid means a non-empty host and an OAuth primary authentication config; null gives false.
     */
    private fun isValidAppConfig(appConfig: AppConfig?) =
        appConfig?.let {
            it.host.isNotEmpty() &&
                    it.primaryAuthenticationConfig?.let {
                        it is OAuth
                    } ?: false
        } ?: false
    companion object {
        /**
         * This one value in milliseconds is both the logout debounce window and the delay before a
         * token renewal.
         */
        private const val DEF_TIME_SPAN = 4000L

        private val logger = LoggerFactory.getLogger(AppExtensionService::class.java)
    }
}
