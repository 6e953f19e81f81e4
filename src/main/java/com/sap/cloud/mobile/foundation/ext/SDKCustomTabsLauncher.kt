/*
 * Launches a Custom Tab for a URL through a short-lived activity and reports the tab's visibility
 * to ApplicationStates. launchCustomTabs stores an optional builder lambda in the companion and
 * starts the activity with the URL as an extra. onCreate reads the URL and prepares a navigation
 * callback. The first onResume binds to a Custom Tabs service, suspends until a session is
 * available, then applies the stored builder and opens the URL. A later resume finishes the
 * activity, and onDestroy unbinds the service, clears the stored builder and marks the tab hidden.
 */
package com.sap.cloud.mobile.foundation.ext

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.lifecycleScope
import com.sap.cloud.mobile.foundation.common.SuspendCCTServiceConnection
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Activity that launches Chrome Custom Tabs for a given URL.
 */
class SDKCustomTabsLauncher : AppCompatActivity() {
  /**
   * Set in onCreate, which throws when the extra is missing, so later code can read it safely.
   */
  private lateinit var startUrl: String
  private var connection: CustomTabsServiceConnection? = null
  private var customTabsCallback: CustomTabsCallback? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    startUrl = intent.getStringExtra(KEY_EXTRA_URL) ?: throw IllegalStateException("not start url provided.")
    customTabsCallback = object : CustomTabsCallback() {
      override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        when (navigationEvent) {
          CustomTabsCallback.TAB_SHOWN -> {
            logger.debug("Sending out CCT visible event...")
            ApplicationStates.fireEvent(SDKEvent.CustomTabsVisible(true))
          }
          CustomTabsCallback.TAB_HIDDEN -> {
            // TAB_HIDDEN is reported only while ApplicationStates.onFront is false; TAB_SHOWN is
            // always reported.
            if (!ApplicationStates.onFront) {
              logger.debug("Sending out CCT invisible event...")
              ApplicationStates.fireEvent(SDKEvent.CustomTabsVisible(false))
            }
          }
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // A non-null connection means an earlier resume already bound the service and launched the
    // tab, so this resume is the return from the tab and the activity closes.
    if (connection != null) {
      finish()
    } else {
      // Any exception thrown while binding or launching is logged and closes the activity rather
      // than leaving it open with nothing shown.
      lifecycleScope.launch(CoroutineExceptionHandler { _, throwable ->
        logger.warn("Failed to launch custom tabs: ${throwable.message}")
        finish()
      }) {
        // No session means binding never started; the activity finishes.
        connectToService()?.also { session ->
          val customTabsIntent = CustomTabsIntent.Builder().let {
            // The caller's customization runs before setSession, so the session set here replaces
            // any session the caller's builder set.
            buildIntentBuilder?.invoke(it)
            it.setSession(session)
            it.build()
          }
          WeakReference(this@SDKCustomTabsLauncher).get()?.let {
            customTabsIntent.launchUrl(it, Uri.parse(startUrl))
          }
        } ?: finish()
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // The builder lives in the companion, so clearing it here drops the reference to the caller's
    // lambda once this launch is over.
    buildIntentBuilder = null
    connection?.let {
      unbindService(it)
      connection = null
    }
    customTabsCallback = null
    // Marks the tab as not visible on every destroy, whether or not a hidden event was fired
    // earlier.
    ApplicationStates.setCustomTabsVisible(false)
  }

  private suspend fun connectToService() = withContext(Dispatchers.IO) {
    // If binding does not start, the continuation is resumed here with null. Otherwise it is
    // handed to the connection object, which is left to resume it.
    suspendCoroutine<CustomTabsSession?> { c ->
      val newConnection = SuspendCCTServiceConnection(c, startUrl, customTabsCallback)
      val bound = WeakReference(this@SDKCustomTabsLauncher).get()?.let {
        CustomTabsClient.bindCustomTabsService(it, CustomTabsClient.getPackageName(it, getSupportPackages(it)), newConnection)
      } ?: false
      // Set only when binding started, so onDestroy unbinds only a bound connection.
      if (bound) connection = newConnection else c.resume(null)
    }
  }

  companion object {
    private const val KEY_EXTRA_URL = "sap_cct_launch_url"
    internal val logger = LoggerFactory.getLogger(SDKCustomTabsLauncher::class.java)
    private var buildIntentBuilder: ((it: CustomTabsIntent.Builder) -> Unit)? = null

    /**
     * Launches CCT with the given URL, optionally customizing the intent builder.
     *
     * @throws IllegalStateException when CCT is not supported.
     */
    @JvmStatic
    fun launchCustomTabs(context: Context, url: String, builder: ((it: CustomTabsIntent.Builder) -> Unit)? = null) {
      // The check comes first, so an unsupported device throws before any builder is stored or an
      // activity is started.
      if (!customTabsSupported(context)) {
        throw IllegalStateException("CustomTabs is not supported.")
      }
      buildIntentBuilder = builder
      context.startActivity(Intent(context.applicationContext, SDKCustomTabsLauncher::class.java).also {
        it.putExtra(KEY_EXTRA_URL, url)
      })
    }

    /**
     * Checks if the system supports CCT.
     */
    @JvmStatic
    fun customTabsSupported(context: Context) = getSupportPackages(context).isNotEmpty()

    /**
     * Gets all browsers support Chrome Custom Tabs
     */
    @JvmStatic
    private fun getSupportPackages(context: Context): List<String> {
      val pm = context.packageManager

      // VIEW intent for http URLs.
      val activityIntent = Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(Uri.fromParts("http", "", null))

      // Get all apps that can handle VIEW intents.
      val resolvedActivityList = pm.queryIntentActivities(activityIntent, 0)
      // Keeps each VIEW handler whose package also resolves the Custom Tabs service action; with
      // two browsers where only one exports the service, the list holds one name. A package with
      // several matching activities is added once per activity.
      return mutableListOf<String>().also {
        for (info in resolvedActivityList) {
          val serviceIntent = Intent()
          val packageName = info.activityInfo.packageName
          serviceIntent.action = "android.support.customtabs.action.CustomTabsService"
          serviceIntent.setPackage(packageName)
          if (pm.resolveService(serviceIntent, 0) != null) {
            it.add(packageName)
          }
        }
      }
    }
  }
}
