/*
 * Holds a nonce, its expiry time and an optional error, and converts to and from JSON through the
 * shared SDKUtils.json instance, so toString output can be read back by createFromJsonString.
 */
package com.sap.cloud.mobile.foundation.safetynet

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * Attestation Data Class
 */
@Serializable
data class AttestationNonce (val nonce: String, val expiredTime: Long, val error: String?) {

    override fun toString(): String {
        return SDKUtils.json.encodeToString(serializer(), this)
    }

    companion object {

        @JvmStatic
        fun createFromJsonString(jsonString: String): AttestationNonce {
            return SDKUtils.json.decodeFromString(jsonString)
        }
    }
}
