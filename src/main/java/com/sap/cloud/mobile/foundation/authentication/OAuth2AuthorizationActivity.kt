package com.sap.cloud.mobile.foundation.authentication

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.os.BuildCompat
import com.sap.cloud.mobile.foundation.common.SuspendCCTServiceConnection
import java.lang.ref.WeakReference
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Opens the authorization URL in a Custom Tab or browser and reports the outcome through the
 * Messenger. A redirect arrives in onNewIntent carrying the response Uri. A return without one
 * reaches the second onResume, which sends a message with a null obj.
 */
public class OAuth2AuthorizationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is preferred over the intent extras so a recreated activity resumes with its
        // own values.
        val state: Bundle? = savedInstanceState ?: intent.extras
        if (state == null) {
            sdkLogger.warn("No state for authorization")
            finish()
            return
        }

        authenticationStarted = state.getBoolean(KEY_AUTHORIZATION_STARTED, false)
        authUrl = state.getString(KEY_AUTHORIZATION_URL)
        // On Android 13 and later the typed getter is used; older versions fall back to the
        // untyped get and a cast.
        messenger = if (BuildCompat.isAtLeastT()) {
            state.getParcelable(KEY_MESSENGER, Messenger::class.java)
        } else {
            state.get(KEY_MESSENGER) as Messenger?
        }
        browserWhitelist = if (BuildCompat.isAtLeastT()) {
            state.getSerializable(KEY_BROWSER_WHITELIST, BrowserWhitelist::class.java)
        } else {
            state.get(KEY_BROWSER_WHITELIST) as BrowserWhitelist?
        }
        // The state must hold KEY_BROWSER_OPTION as an OAuth2WebOption name; a missing key or any
        // other string throws here.
        val optionStr = state.getString(KEY_BROWSER_OPTION)!!
        browserOption = OAuth2WebOption.valueOf(optionStr)
    }

    private fun authWithBrowser() {
        val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
        try {
            startActivity(launchIntent)
        } catch (activityNotFound: ActivityNotFoundException) {
            sdkLogger.error("No Activity found to handle the authorization URL with error: ${activityNotFound.message}")
            sendBrowserUnavailableMessage()
            finish()
        }
    }

    private fun sendResponseUriMessage() {
        // A message with a null obj is what reports cancellation to the receiver.
        val resultMessage: Message = Message.obtain()
        if (intent.data != null) {
            sdkLogger.debug("Authorization flow complete")
            resultMessage.obj = intent.data
        } else {
            sdkLogger.debug("Authorization flow canceled by user")
        }

        try {
            messenger!!.send(resultMessage)
        } catch (re: RemoteException) {
            sdkLogger.error("Failed to send back OAuth2 result", re)
        }
    }

    private fun sendBrowserUnavailableMessage() {
        val rm: Message = Message.obtain()
        // A Uri made only of the query "error=browser_unavailable", so the receiver can read the
        // failure the same way as an error redirect.
        val errorObj: Uri = Uri.Builder().appendQueryParameter("error", "browser_unavailable").build()
        rm.obj = errorObj
        try {
            messenger?.send(rm)
        } catch (re: RemoteException) {
            sdkLogger.error("RemoteException while attempting to report error due to no browser.", re)
        }
    }

    override fun onDestroy() {
        connection?.let {
            try {
                unbindService(it)
            } catch (e: Exception) {
                sdkLogger.warn("Unbind CustomTabsService with error: ${e.message}")
            }
        }
        connection = null

        super.onDestroy()
    }

    /**
     * Suspends until the connection resumes the continuation with a session, or with null. The
     * connection is stored so onDestroy can unbind it.
     */
    private suspend fun connectToCCTService(CCTServicePackageName: String): CustomTabsSession? {
        return withContext(Dispatchers.IO) {
            suspendCoroutine {
                val connection = SuspendCCTServiceConnection(it, authUrl.toString())
                WeakReference(this@OAuth2AuthorizationActivity).get()?.let {
                    CustomTabsClient.bindCustomTabsService(it, CCTServicePackageName, connection)
                }?.takeIf { bound -> bound } ?: kotlin.run {
                    it.resume(null)
                }

                // Keep the connection for later unbind
                this@OAuth2AuthorizationActivity.connection = connection
            }
        }
    }

    private fun launchCustomTabs(context: Context, CCTServicePackageName: String?) {
        CCTServicePackageName?.let {
            // The service binding runs in a coroutine so onResume returns without waiting for it;
            // a null session falls back to the plain browser.
            MainScope().launch {
                connectToCCTService(it)?.let { session ->
                    // If CCT service connected successfully, launch the CCT (CustomTabsIntent)
                    val customTabsIntent = CustomTabsIntent.Builder()
                        .build().apply {
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.packageName))
                        }
                    WeakReference<OAuth2AuthorizationActivity>(this@OAuth2AuthorizationActivity).get()?.let {
                        customTabsIntent.launchUrl(it, Uri.parse(authUrl))
                    }
                } ?: run {
                    // If can't connect CCT service, launch the browser
                    authWithBrowser()
                }
            }
        } ?: run {
            // If failed to get the CCT service package name, launch the browser
            authWithBrowser()
        }
    }

    override fun onResume() {
        super.onResume()
        // The first resume starts authorization; any later resume means the user came back, so the
        // result is sent and the activity closes.
        if (!authenticationStarted) {
            if (browserOption == OAuth2WebOption.CCT) {
                // The application context is used to look up the browser package name.
                launchCustomTabs(this
                    , applicationContext.getBrowserPackageName())
            } else {
                // If the browser option is Browser, launch the authentication web browser.
                authWithBrowser()
            }

            // Set right after launching so returning from the browser is recognised as the second
            // pass.
            authenticationStarted = true
        } else {
            sendResponseUriMessage()
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        sendResponseUriMessage()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, authenticationStarted)
        outState.putString(KEY_AUTHORIZATION_URL, authUrl)
        // Required by activity to preserve instance
        outState.putParcelable(KEY_MESSENGER, messenger)
        // Read back in onCreate when the activity is recreated
        outState.putString(KEY_BROWSER_OPTION, browserOption.name)
        outState.putSerializable(KEY_BROWSER_WHITELIST, browserWhitelist)
    }

    private fun Context.getBrowserPackageName(): String? {
        // The system default handler is preferred; the fallback scan runs only when there is none
        // or it is not allowed by the whitelist.
        return getDefaultViewerPackageName() ?:
        // If there is no browser package name set as the default one in App Link setting of the system,
        // then finds an alternative browser package.
        getAvailableViewerPackageName()
    }

    private fun Context.getDefaultViewerPackageName(): String? {
        // First finds the browser that is configured as the default one in App Link setting of system
        val defaultBrowserInfo = packageManager.resolveActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)),
            PackageManager.MATCH_DEFAULT_ONLY
        ) ?: return null

        val browserDetails = BrowserDetails(defaultBrowserInfo, this)
        return if (browserWhitelist!!.isAllowed(browserDetails)) {
            defaultBrowserInfo.activityInfo.packageName
        } else {
            null
        }
    }

    // Queries all browsers that can handle the authorization URL, and the package name of one
    // allowed browser from those installed browsers will be returned.
    private fun Context.getAvailableViewerPackageName(): String? {
        val pm = packageManager
        // MATCH_ALL lists every handler of the URL, not only those that can act as the default.
        val queryFlags = PackageManager.MATCH_ALL or PackageManager.GET_RESOLVED_FILTER
        val resolvedActivityList =
            pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)), queryFlags)

        val nativeCCTList = LinkedList<String>()
        val brandCCTList = LinkedList<String>()

        for (info in resolvedActivityList) {
            val browserDetails = BrowserDetails(info, this)
            if (browserWhitelist!!.isAllowed(browserDetails)) {
                // If CCT service package exists, then CCT is available in current browser. Such browsers are
                // tried first. If there is no such browser, the browser that doesn't have CCT will be chosen.
                val CCTServiceIntent = Intent()
                CCTServiceIntent.action = ACTION_CUSTOM_TABS_CONNECTION
                CCTServiceIntent.setPackage(info.activityInfo.packageName)
                // A package that resolves ACTION_CUSTOM_TABS_CONNECTION offers a Custom Tabs
                // service.
                if (pm.resolveService(CCTServiceIntent, 0) != null) {
                    nativeCCTList.add(info.activityInfo.packageName)
                    // If it's Chrome, choose the browser immediately.
                    if (info.activityInfo.packageName == "com.android.chrome") {
                        return info.activityInfo.packageName
                    }
                } else {
                    brandCCTList.add(info.activityInfo.packageName)
                }
            }
        }
        // Order of choice: the first allowed browser with Custom Tabs in query order, then the
        // first allowed one without, else null, which leads to the plain browser intent.
        return if (nativeCCTList.isNotEmpty()) {
            // When multiple browsers in whitelist are available, nativeCCTList[0] is chosen and it may not be
            // the one manually set as default app for system.
            nativeCCTList[0]
        } else if (brandCCTList.isNotEmpty()) {
            // When multiple browsers in whitelist are available, brandCCTList[0] is chosen and it may not be
            // the one manually set as default app for system.
            brandCCTList[0]
        } else {
            null
        }
    }

    private var authUrl: String? = null
    private var authenticationStarted = false
    private var authorizationStarted = false
    private var browserOption: OAuth2WebOption = OAuth2WebOption.CCT
    private var messenger: Messenger? = null
    private var connection: CustomTabsServiceConnection? = null
    private var browserWhitelist: BrowserWhitelist? = null

    public companion object {
        private val sdkLogger: Logger = LoggerFactory.getLogger(OAuth2AuthorizationActivity::class.java)
        private const val KEY_AUTHORIZATION_URL = "authUrl"
        public const val KEY_BROWSER_OPTION: String = "browserOption"
        private const val KEY_MESSENGER = "messenger"
        private const val KEY_AUTHORIZATION_STARTED = "authStarted"
        private const val KEY_BROWSER_WHITELIST = "browserWhitelist"
        @JvmStatic
        public fun createStartIntent(
            context: Context, authUrl: String, messenger: Messenger,
            whitelist: BrowserWhitelist
        ): Intent {
            val intent = createBaseIntent(context)
            intent.putExtra(KEY_AUTHORIZATION_URL, authUrl)
            intent.putExtra(KEY_MESSENGER, messenger)
            intent.putExtra(KEY_BROWSER_WHITELIST, whitelist)
            return intent
        }

        @JvmStatic
        public fun createResponseIntent(context: Context, responseUri: Uri?): Intent {
            val intent = createBaseIntent(context)
            intent.data = responseUri
            // Lets an existing instance take the response through onNewIntent instead of starting
            // a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }

        private fun createBaseIntent(context: Context): Intent {
            return Intent(context, OAuth2AuthorizationActivity::class.java)
        }
    }
}
