package com.sap.cloud.mobile.foundation.settings.policies

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.jvm.JvmStatic

/**
 * Defaults let JSON missing any key still decode, with the field set to false or 0.
 */
@Serializable
data class UsagePolicy(
    val dataCollectionEnabled: Boolean = false,

    val uploadDataAfterDays: Int = 0,

    val crashLogUploadEnabled: Boolean = false
) : PredefinedPolicy() {
    /**
     * Return the compact JSON string representing this policy.
     *
     * @return the JSON string.
     */
    override fun toString(): String {
        return SDKUtils.getJson().encodeToString(this)
    }

    /**
     * Return the JSON string representing this policy including the serialized default values.
     *
     * @return the JSON string.
     */
    override fun toStringWithDefaultValues(): String {
        // A new Json is built on each call. encodeDefaults makes fields still at false or 0 appear
        // in the output, which kotlinx leaves out by default.
        val encodeDefaultValueJson = Json {
            encodeDefaults = true
        }
        return encodeDefaultValueJson.encodeToString(this)
    }

    companion object {
        /**
         * Create a policy object from a JSON string. If the JSON string fails to be parsed, throws [IllegalArgumentException].
         */
        @JvmStatic
        @Suppress("MaxLineLength")
        fun createFromJsonString(jsonString: String): UsagePolicy {
            // kotlinx SerializationException extends IllegalArgumentException, so parse failures
            // match the documented exception.
            return SDKUtils.getJson().decodeFromString(jsonString)
        }
    }
}
