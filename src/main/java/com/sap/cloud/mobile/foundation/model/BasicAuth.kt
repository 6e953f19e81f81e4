/*
 * Serializable basic-authentication descriptor that renders itself as JSON through the shared
 * SDKUtils Json and can be rebuilt from a JSON string or a string map.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlin.jvm.JvmStatic

@Serializable
class BasicAuth(@Required val type: String = "basic") : Auth() {

    internal var requireOtp: Boolean = false

    override val authMethod: AuthMethod
        get() = AuthMethod.BASIC

    override fun toString(): String {
        return SDKUtils.getJson().encodeToString(serializer(), this)
    }

    companion object {
        private const val AUTH_TYPE = "authType"

        @JvmStatic
        fun createBasicAuthFromJsonString(str: String): BasicAuth = SDKUtils.getJson().decodeFromString(str)

        /**
         * The map's "authType" entry becomes type as given; when that key is absent,
         * propertyMissing throws PropertyMissing naming the key.
         */
        @JvmStatic
        fun createBasicAuthFromMap(map: Map<String, String>): BasicAuth = BasicAuth(map[AUTH_TYPE] ?: propertyMissing(AUTH_TYPE))

    }
}
