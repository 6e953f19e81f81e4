package com.sap.cloud.mobile.foundation.settings

import com.sap.cloud.mobile.foundation.common.SettingsParameters
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget
import java.util.Locale

/**
 * The settings endpoint of the server for a target:
 * `{backend}/mobileservices/application/{appId}/settings/v1/{target}`, plus the device ID for the
 * device target. The policies are read from `/clientPolicies` below it, custom settings from
 * `/custom/{keyPath}`.
 */
internal fun settingsUrl(settings: SettingsParameters, target: SettingsTarget): String {
    val base = "${settings.backendUrl}/mobileservices/application/${settings.applicationId}/settings/v1/" +
            target.name.lowercase(Locale.ROOT)
    return if (target == SettingsTarget.DEVICE && settings.deviceId != null) "$base/${settings.deviceId}" else base
}
