package com.sap.cloud.mobile.foundation.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Settings model for device sharing feature.
 */
@Serializable
data class SharedDeviceSettings(

    /**
     * Whether pending changes of the previous user may be uploaded, serialized as
     * allowUploadPendingChangesFromPreviousUser
     */
    @SerialName("allowUploadPendingChangesFromPreviousUser")
    val allowUploadPreviousUserPendingChange: Boolean = false,

    /**
     * encryptionKey for encrypting and decrypting the data
     */
    val encryptionKey: String? = null
) {

    override fun toString(): String {
        // The default Json omits properties equal to their defaults, so a default instance prints
        // as "{}".
        return Json.encodeToString(this)
    }

    companion object {
        /**
         * Keep these equal to the serialized property names, including the SerialName on the
         * upload flag.
         */
        const val ALLOW_UPLOAD_PENDING_CHG_FROM_PREV_USER = "allowUploadPendingChangesFromPreviousUser"
        const val ENCRYPTION_KEY = "encryptionKey"

        /**
         * Instantiate the settings object from the supplied JSON string.
         * @param jsonString to instantiate the configuration object.
         */
        @JvmStatic
        fun createFromJsonString(
            jsonString: String
        ): SharedDeviceSettings {
            // Extra keys in the input are skipped instead of failing. Missing keys take their
            // defaults. Malformed JSON still throws.
            val json = Json { ignoreUnknownKeys = true }
            return json.decodeFromString(jsonString)
        }
    }
}
