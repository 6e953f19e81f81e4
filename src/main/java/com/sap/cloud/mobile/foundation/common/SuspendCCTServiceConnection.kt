/*
 * Turns an asynchronous Custom Tabs service binding into one result for a suspended caller. On
 * connect it warms up the browser, opens a session with the optional callback and announces the
 * URL as a likely launch. On disconnect it hands back null. Both paths go through the synchronized
 * resume, which passes on only the first outcome.
 */
package com.sap.cloud.mobile.foundation.common

import android.content.ComponentName
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.slf4j.LoggerFactory

/**
 * Connection to a Custom Tabs service that resumes [continuation] once: with a warmed-up session
 * that expects [url], or with null when the service disconnects first.
 */
class SuspendCCTServiceConnection @JvmOverloads constructor(
    private val continuation: Continuation<CustomTabsSession?>,
    private val url: String,
    private val callback: CustomTabsCallback? = null
) : CustomTabsServiceConnection() {
    /**
     * Set by the first resume; a Continuation may not be resumed twice, so later connect or
     * disconnect events are dropped.
     */
    private var resumed = false

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        client.warmup(0L)
        val session = client.newSession(callback)
        // newSession can return null; then no URL is announced and null reaches the caller.
        session?.mayLaunchUrl(Uri.parse(url), null, null)
        resume(session)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logger.debug("Custom Tabs service disconnected")
        resume(null)
    }

    @Synchronized
    private fun resume(session: CustomTabsSession?) {
        if (!resumed) {
            resumed = true
            continuation.resume(session)
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(SuspendCCTServiceConnection::class.java)
    }
}
