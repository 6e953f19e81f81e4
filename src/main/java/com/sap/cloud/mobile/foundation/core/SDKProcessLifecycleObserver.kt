package com.sap.cloud.mobile.foundation.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent

/**
 * Fires [SDKEvent.OnFront] and [SDKEvent.OnBackground] as the application's process comes to the
 * front and leaves it.
 */
class SDKProcessLifecycleObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        ApplicationStates.fireEvent(SDKEvent.OnFront)
    }

    override fun onStop(owner: LifecycleOwner) {
        ApplicationStates.fireEvent(SDKEvent.OnBackground)
    }
}
