/*
 * Serializable certificate-authentication descriptor, encoded to and decoded from JSON with the
 * shared SDKUtils Json.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlin.jvm.JvmStatic

@Serializable
class CertsAuth(@Required val type: String = "certs") : Auth() {

    @Required
    internal var requireOtp: Boolean = false

    override val authMethod: AuthMethod
        get() = AuthMethod.CERTS

    override fun toString(): String {
        return SDKUtils.getJson().encodeToString(serializer(), this)
    }

    companion object {

        @JvmStatic
        fun createCertFromJsonString(str: String): CertsAuth = SDKUtils.getJson().decodeFromString(str)
    }
}
