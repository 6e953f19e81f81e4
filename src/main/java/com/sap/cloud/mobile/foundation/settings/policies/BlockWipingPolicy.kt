/*
 * Models a policy that turns wipe blocking on or off and holds two integer periods, converting it
 * to and from JSON through the shared Json from SDKUtils and through a second encoder that also
 * writes fields holding their defaults.
 */
package com.sap.cloud.mobile.foundation.settings.policies

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Keys missing from decoded JSON fall back to the constructor defaults: false, 0 and 0.
 */
@Serializable
data class BlockWipingPolicy(
    val blockWipeEnabled: Boolean = false,
    val wipeDisconnectedPeriod: Int = 0,
    val blockDisconnectedPeriod: Int = 0
) : PredefinedPolicy() {

    override fun toString(): String {
        return SDKUtils.getJson().encodeToString(serializer(), this)
    }

    override fun toStringWithDefaultValues(): String {
        // With encodeDefaults set, BlockWipingPolicy() still yields all three keys, false, 0 and
        // 0, instead of leaving default-valued fields out.
        val defaultValueJson = Json { encodeDefaults = true }
        return defaultValueJson.encodeToString(serializer(), this)
    }

    companion object {
        private const val BLOCK_WIPE_ENABLE = "blockWipeEnabled"
        private const val WIPE_DISCONNECTED_PERIOD = "wipeDisconnectedPeriod"
        private const val BLOCK_DISCONNECTED_PERIOD = "blockDisconnectedPeriod"

        /**
         * Instantiate the policy configuration object from the supplied JSON string.
         * @param jsonString to instantiate the configuration object.
         */
        @JvmStatic
        fun createFromJsonString(
            jsonString: String
        ): BlockWipingPolicy {
            // The target type is inferred from the return type; how unknown keys or malformed
            // input are handled depends on the Json that SDKUtils returns.
            return SDKUtils.getJson().decodeFromString(jsonString)
        }
    }
}
