package com.sap.cloud.mobile.foundation.settings.policies

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Configuration settings for the restrictions that can be imposed by an administrator on an application.
 */
@Serializable
data class ClientPolicies(
    @SerialName("passwordPolicy")
    val passcodePolicy: PasscodePolicy? = null,
    @SerialName("logSettings")
    val logPolicy: LogPolicy? = null,
    val usagePolicy: UsagePolicy? = null,
    @SerialName("featureVectorPolicies")
    val featureRestrictionPolices: FeatureRestrictionPolicy? = null,
    val blockWipingPolicy: BlockWipingPolicy? = null,
    val networkPolicy: NetworkPolicy? = null
): PredefinedPolicy() {

    /**
     * Returns a string that represents current client policies.
     *
     * @return A string that represents current client policies.
     */
    override fun toString(): String {
        // Output uses the serial names, e.g. "logSettings" for logPolicy.
        return SDKUtils.getJson().encodeToString(serializer(), this)
    }

    /**
     * Returns a string that represents current client policies, including default values.
     *
     * @return A string that represents current client policies, including default values.
     */
    override fun toStringWithDefaultValues(): String {
        // A fresh Json with only encodeDefaults set, not derived from SDKUtils.getJson(). Policies
        // still at their null default are written out as explicit nulls rather than omitted.
        val encodeDefaultValueJson = Json {
            encodeDefaults = true
        }
        return encodeDefaultValueJson.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Parses a JSON string into a `ClientPolicies` object.
         *
         * @param jsonString A JSON string representing the client policies.
         * @return The parsed `ClientPolicies` object.
         */
        @JvmStatic
        fun createFromJsonString(jsonString: String): ClientPolicies {
            // Keys are matched by serial name, so "passwordPolicy" fills passcodePolicy and absent
            // keys stay null. Malformed JSON throws a SerializationException instead of returning
            // an empty object.
            return SDKUtils.getJson().decodeFromString(jsonString)
        }
    }
}
