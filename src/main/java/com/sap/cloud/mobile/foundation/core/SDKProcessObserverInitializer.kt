/*
 * Runs at app startup through androidx.startup and wires the SDK's process-wide observers: a
 * default network callback, activity lifecycle callbacks and a process lifecycle observer. It then
 * clears session cookies.
 */
package com.sap.cloud.mobile.foundation.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.webkit.CookieManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer
import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler

internal class SDKProcessObserverInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        // network connectivity
        val networkStateCallback = NetworkStateCallback.getInstance(context)
        // Registering on the application context keeps the callback independent of any single
        // activity.
        context.applicationContext
            .getSystemService(ConnectivityManager::class.java)
            .registerDefaultNetworkCallback(networkStateCallback)
        // app lifecycle
        (context.applicationContext as Application)
            .registerActivityLifecycleCallbacks(AppLifecycleCallbackHandler.getInstance())
        // process lifecycle listener
        val processLifecycleObserver = SDKProcessLifecycleObserver()
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
        // clear session cookies
        CookieManager.getInstance().removeSessionCookies(null)
    }

    /**
     * With no dependencies, startup may run this before any other initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = mutableListOf()
}
