package com.sap.cloud.mobile.foundation.settings.policies

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The networks each kind of upload or download may use.
 */
@Serializable
data class NetworkPolicy(
    val networkPolicyEnabled: Boolean = false,
    val logs: NetworkPolicyItem? = null,
    val offlineOData: NetworkPolicyItem? = null,
    val clientResource: NetworkPolicyItem? = null,
    val analytics: NetworkPolicyItem? = null
) : PredefinedPolicy() {
    override fun toString(): String = SDKUtils.getJson().encodeToString(serializer(), this)

    override fun toStringWithDefaultValues(): String = Json { encodeDefaults = true }.encodeToString(serializer(), this)
}

/**
 * Whether Wi-Fi, a mobile network, and a roaming mobile network may be used.
 */
@Serializable
data class NetworkPolicyItem(
    val wifi: Boolean = true,
    val mobileNetwork: Boolean = true,
    val roaming: Boolean = false
)
