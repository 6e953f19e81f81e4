package com.sap.cloud.mobile.foundation.mobileservices

import android.app.Activity
import com.sap.cloud.mobile.foundation.authentication.OAuth2Token
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies
import com.sap.cloud.mobile.foundation.user.DeviceUser

/**
 * The application states that [ApplicationStates] derives from [SDKEvent]s and hands on to the
 * registered [MobileService]s.
 */
sealed class ApplicationState {
    /** The settings parameters are set. */
    data class SettingsParameterReady(val ready: Boolean = true) : ApplicationState()

    /** The HTTP client is set. */
    data class HTTPClientReady(val ready: Boolean = true) : ApplicationState()

    /** The user became authenticated, or the session ended. */
    data class AuthenticationChange(val authenticated: Boolean) : ApplicationState()

    /** The application came to the front (true) or went to the background (false). */
    data class OnFrontChange(val onFront: Boolean) : ApplicationState()

    /** An activity was resumed. */
    data class OnActivityResumed(val activity: Activity) : ApplicationState()

    /** The device user was switched. */
    data class OnUserSwitch(val newUser: DeviceUser, val oldUser: DeviceUser?) : ApplicationState()

    /** The network became available or unavailable. */
    data class NetworkState(val available: Boolean) : ApplicationState()

    /** The application was locked or unlocked. */
    data class ApplicationLock(val locked: Boolean) : ApplicationState()

    /** The server reported this application version as inactive. */
    data class ApplicationInactive(val activeVersions: String?) : ApplicationState()

    /** The user logout ended. */
    data class UserLogoutEnded(val userId: String? = null) : ApplicationState()

    /** A Custom Tab opened by the SDK became visible or was closed. */
    data class CustomTabsVisibility(val visible: Boolean) : ApplicationState()

    /** The host token was renewed. */
    object HostTokenRenewed : ApplicationState()

    /** A readonly token was obtained. */
    data class ReadonlyTokenGot(val readonlyToken: OAuth2Token) : ApplicationState()

    /** The client policies were retrieved from the server. */
    data class ClientPolicyRetrieved(val policy: ClientPolicies) : ApplicationState()
}
