/*
 * Models the anonymous authentication type as a serializable Auth whose type defaults to "none"
 * and whose authMethod is always NONE; toString and createAuthNoneFromJsonString convert it to and
 * from JSON through the shared SDKUtils JSON instance.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Representation of the "Anonymous" authentication type in MDK.
 */
@Serializable
class NoneAuth(@Required val type: String = "none") : Auth() {
    override val authMethod: AuthMethod
        get() = AuthMethod.NONE
    internal var requireOtp = false
    override fun toString() : String {
        return SDKUtils.getJson().encodeToString(this)
    }

    companion object {
        @JvmStatic
        fun createAuthNoneFromJsonString(str: String): NoneAuth {
            return SDKUtils.getJson().decodeFromString(str)
        }
    }
}
