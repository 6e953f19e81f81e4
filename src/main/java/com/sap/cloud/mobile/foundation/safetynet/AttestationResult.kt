package com.sap.cloud.mobile.foundation.safetynet

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/** Attestation Result */
@Serializable
data class AttestationResult(
    /** Attestation verification result */
    val result: String,
    /** Token used by clients to authenticate API calls */
    val token: String?,
    /** Epoch time of token's expiry - if token provided */
    val expireTime: Long?,
    /** Epoch time of last device validation */
    val validateTime: Long
) {

    /**
     * Override method to return Attestation result in JSON format
     * @return Json string of attestation result
     */
    override fun toString(): String {
        // Uses the same SDKUtils.getJson() as createFromJsonString, so this output is the format
        // that method reads back.
        return SDKUtils.getJson().encodeToString(AttestationResult.serializer(), this)
    }

    companion object {
        /**
         * Method to create Attestation result object from json stored as a string.
         *
         * @param jsonString  The json string representation of of the Attestation result object
         */
        @JvmStatic
        fun createFromJsonString(jsonString: String): AttestationResult {
            // The target type comes from the return type. Malformed JSON, or JSON lacking result
            // or validateTime, throws instead of returning.
            return SDKUtils.getJson().decodeFromString(jsonString)
        }
    }

}
