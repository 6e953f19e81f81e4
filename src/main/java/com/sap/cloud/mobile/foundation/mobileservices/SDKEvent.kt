package com.sap.cloud.mobile.foundation.mobileservices

import android.app.Activity
import com.sap.cloud.mobile.foundation.authentication.OAuth2Token
import com.sap.cloud.mobile.foundation.user.DeviceUser

/**
 * The internal events related to life cycle.
 */

sealed class SDKEvent {
    /** Event when SDK settings provider is set. */
    object SettingsProviderSet: SDKEvent()

    /** Event when the client provider is set. */
    object ClientProviderSet: SDKEvent()

    /** Event when session start. */
    object SessionStart: SDKEvent()

    /** Event when session created. */
    object SessionCreated: SDKEvent()

    /** Event when session timeout. */
    object SessionTimeout: SDKEvent()

    /** Event when app to front. */
    object OnFront: SDKEvent()

    /** Event when app to background. */
    object OnBackground: SDKEvent()

    /** Event when the device user is switched. */
    data class OnUserSwitch(val newUser: DeviceUser, val oldUser: DeviceUser?): SDKEvent()

    /** Connectivity events. */
    data class NetworkState(val isNetworkAvailable: Boolean): SDKEvent()

    /** Event when an activity is resumed. */
    data class OnActivityResumed(val currentActivity: Activity): SDKEvent()

    /** Event when user logout started. */
    object UserLogoutStart: SDKEvent()

    /** Event when user logout ended. */
    data class UserLogoutEnded(val userId: String? = null): SDKEvent()

    /** Event when readonly token got. */
    data class ReadonlyTokenGot(val readonlyToken: OAuth2Token): SDKEvent()

    /** Event when application lock changed. */
    data class ApplicationLock(val locked: Boolean): SDKEvent()

    /** Event when receive application inactive notification. */
    data class ApplicationInactive(val activeVersions: String?): SDKEvent()

    /** Event when the SDK is opening a CustomTab. */
    data class CustomTabsVisible(val visible: Boolean): SDKEvent()

    /** Event when host token renewed. */
    object HostTokenRenewed : SDKEvent()
}
