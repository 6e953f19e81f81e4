/*
 * Models an API-key-only authentication setting whose toString and companion factory round-trip it
 * as JSON through the shared SDKUtils.json instance, while authMethod reports CF_API_KEY_ONLY.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
class APIKeyOnlyAuth(@Required val type: String = "apikeyonly"): Auth() {

    internal var requireOtp: Boolean = false

    override val authMethod: AuthMethod
        get() = AuthMethod.CF_API_KEY_ONLY

    override fun toString() : String {
        return SDKUtils.json.encodeToString(serializer(), this)
    }

    companion object {
        @JvmStatic
        fun createAuthAPIKeyOnlyFromJsonString(str : String) : APIKeyOnlyAuth {
            val json = SDKUtils.json
            return json.decodeFromString(str)
        }
    }
}
