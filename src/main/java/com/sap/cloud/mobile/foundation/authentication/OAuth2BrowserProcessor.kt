/*
 * Runs the browser sign-in from a worker thread. It starts the authorization screen with a
 * Messenger and blocks until that Messenger receives the redirect Uri. It then reads an OAuth2
 * error or a code from the Uri and trades the code for a token through requestToken. A separate
 * HandlerThread receives the reply, because the calling thread is blocked on the latch and cannot
 * run a looper.
 */
package com.sap.cloud.mobile.foundation.authentication

import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Messenger
import com.sap.cloud.mobile.foundation.model.AbstractOAuthClient
import com.sap.cloud.mobile.foundation.model.OAuthConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient

/**
 * OAuth2 authorization code flow in a Custom Tab or the browser: [OAuth2AuthorizationActivity]
 * opens the sign-in page and reports the redirect, whose code is exchanged for the token.
 */
class OAuth2BrowserProcessor(
    oAuthConfig: OAuthConfig,
    oAuthClient: AbstractOAuthClient?,
    okHttpClient: OkHttpClient?,
    private val option: OAuth2WebOption,
    private val whitelist: BrowserWhitelist = BrowserWhitelist()
) : OAuth2Processor(oAuthConfig, oAuthClient, okHttpClient) {

    @Throws(IOException::class)
    override fun authenticate(): OAuth2Token {
        ThreadSafety.checkWorker()
        // Fails at once when no activity is known, because the screen is started from one.
        val activity = AppLifecycleCallbackHandler.getInstance().activity
            ?: throw IOException("No foreground activity to show UI")
        if (!AuthenticationUiCallbackManager.allowShowingUiToAuthenticate()) {
            throw IOException("AuthenticationUiCallback did not allow showing UI to authenticate the user.")
        }
        val latch = CountDownLatch(1)
        var answer: Uri? = null
        // A new thread is made for each call and quit in finally, whether the wait ends normally
        // or by interrupt.
        val thread = HandlerThread("oauth2-browser").apply { start() }
        try {
            val messenger = Messenger(Handler(thread.looper) { message ->
                answer = message.obj as Uri?
                latch.countDown()
                true
            })
            val intent = OAuth2AuthorizationActivity.createStartIntent(activity, authenticationUri, messenger, whitelist)
                .putExtra(OAuth2AuthorizationActivity.KEY_BROWSER_OPTION, option.name)
            activity.startActivity(intent)
            latch.await()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Interrupted while waiting for the browser", e)
        } finally {
            // quitSafely lets messages already queued run before the looper stops.
            thread.quitSafely()
        }
        val uri = answer ?: throw IOException("Authorization flow canceled by user")
        // An error parameter wins over a code: for example, a redirect with error=access_denied
        // throws OAuth2Exception even if it also carries a code.
        uri.getQueryParameter("error")?.let {
            throw OAuth2Exception(it, uri.getQueryParameter("error_description"),
                uri.getQueryParameter("error_uri"), uri.getQueryParameter("state"))
        }
        val code = uri.getQueryParameter("code") ?: throw IOException("No authorization code in the redirect")
        return requestToken(code)
    }

    /**
     * Only logs; it does not release the latch, so a pending authenticate keeps waiting for the
     * Messenger.
     */
    override fun cancelAuthentication() {
        logger.debug("The browser sign-in ends when the user returns to the application")
    }
}
