/*
 * Serializable policy listing disabled features, with two JSON forms. toString uses the SDK's
 * shared Json configuration; toStringWithDefaultValues also writes fields that still hold their
 * defaults.
 */
package com.sap.cloud.mobile.foundation.settings.policies

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The application features an administrator switched off.
 */
@Serializable
data class FeatureRestrictionPolicy(
    val featureVectorPolicyAllEnabled: Boolean = true,
    val restrictedPolicies: List<RestrictedFeature> = emptyList()
) : PredefinedPolicy() {
    override fun toString(): String = SDKUtils.getJson().encodeToString(serializer(), this)

    /**
     * encodeDefaults puts both keys in the output even for a policy built with no arguments. A new
     * Json instance is built on each call.
     */
    override fun toStringWithDefaultValues(): String = Json { encodeDefaults = true }.encodeToString(serializer(), this)

    /**
     * One restricted feature, by its ID.
     */
    @Serializable
    data class RestrictedFeature(val id: String)
}
