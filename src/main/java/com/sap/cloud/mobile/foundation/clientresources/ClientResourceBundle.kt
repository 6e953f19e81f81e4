package com.sap.cloud.mobile.foundation.clientresources

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable

/**
 * Names a client resource bundle to download: by name, optionally in one version.
 */
@Serializable
data class ClientResourceBundle(val name: String, val version: String? = null) {
    override fun toString(): String = SDKUtils.getJson().encodeToString(serializer(), this)

    companion object {
        /**
         * Reads a bundle written by [toString].
         */
        @JvmStatic
        fun createResourceBundleFromString(str: String): ClientResourceBundle =
            SDKUtils.getJson().decodeFromString(serializer(), str)
    }
}
