/*
 * Turns ConnectivityManager network callbacks into SDK events: an available network fires
 * NetworkState(true) and a lost one fires NetworkState(false). getInstance hands out one shared
 * instance, so the object that is registered is the same one that can be unregistered.
 */
package com.sap.cloud.mobile.foundation.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent

/**
 * Fires [SDKEvent.NetworkState] when the default network comes or goes.
 */
class NetworkStateCallback private constructor() : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        ApplicationStates.fireEvent(SDKEvent.NetworkState(true))
    }

    override fun onLost(network: Network) {
        ApplicationStates.fireEvent(SDKEvent.NetworkState(false))
    }

    companion object {
        @Volatile
        private var instance: NetworkStateCallback? = null

        /**
         * The one callback of the process.
         */
        @JvmStatic
        fun getInstance(context: Context): NetworkStateCallback = instance ?: synchronized(this) {
            // Double-checked locking: once the instance is set, the volatile read skips the lock.
            // The second check inside the lock keeps two racing threads from each creating an
            // instance.
            instance ?: NetworkStateCallback().also { instance = it }
        }
    }
}
