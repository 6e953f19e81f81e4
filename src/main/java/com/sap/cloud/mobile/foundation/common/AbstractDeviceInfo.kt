package com.sap.cloud.mobile.foundation.common

import android.os.Build
import java.util.UUID

/**
 * Basic OS and device information.
 */
open class AbstractDeviceInfo {

    @JvmField
    var platform: String = "Android"

    @JvmField
    var platformVersion: String = Build.VERSION.RELEASE

    @JvmField
    var deviceModel: String = Build.MANUFACTURER + " " + Build.MODEL

    @JvmField
    var deviceID: String

    init {
        // A missing stored id and unavailable settings both give a fresh random UUID, so the id
        // may then differ between instances.
        deviceID = try {
            SettingsProvider.get().deviceId ?: UUID.randomUUID().toString()
        } catch (e: IllegalStateException) {
            // settings are not available, fall back to a random id
            UUID.randomUUID().toString()
        }
    }
}
