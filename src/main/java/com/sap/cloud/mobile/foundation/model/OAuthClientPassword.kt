/*
 * Holds an OAuth client configuration that carries a passcode, and converts it to and from JSON
 * with the shared serializer from SDKUtils.getJson(). The nested Builder collects fields one call
 * at a time. Its build() then checks the three shared fields and the passcode before it constructs
 * the instance. createClientFromJsonString reads back the kind of text that toString writes.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * Class OAuthClientPassword
 *
 * OAuth client configuration with a passcode.
 *
 * @param clientID The client ID
 * @param redirectURL The redirection URI
 * @param grantType The grant type
 * @param passcode The passcode
 * @param readonlypasscode The read only passcode (optional)
 */
@Serializable
data class OAuthClientPassword(
    override val clientID: String,
    override val redirectURL: String,
    override val grantType: String,
    val passcode: String,
    val readonlypasscode: String? = null
) : AbstractOAuthClient {

    override fun toString(): String {
        // Returns JSON text from the generated serializer instead of the data-class default
        // format, so the result can be decoded by createClientFromJsonString.
        return SDKUtils.getJson().encodeToString(serializer(), this)
    }

    class Builder {

        /**
         * Every field starts null; build() decides which ones must have been set, and only
         * readonlypasscode may stay null.
         */
        private var clientID: String? = null
        private var redirectURL: String? = null
        private var grantType: String? = null
        private var passcode: String? = null
        private var readonlypasscode: String? = null

        fun clientID(clientID: String): Builder {
            this.clientID = clientID
            return this
        }

        fun redirectURL(redirectURL: String): Builder {
            this.redirectURL = redirectURL
            return this
        }

        fun grantType(grantType: String): Builder {
            this.grantType = grantType
            return this
        }

        fun passcode(clientID: String): Builder {
            this.passcode = clientID
            return this
        }

        fun readonlyPasscode(readonlyPasscode: String?): Builder {
            this.readonlypasscode = readonlyPasscode
            return this
        }

        fun build(): OAuthClientPassword {
            // The three shared fields are wrapped in OAuthClientBuilder so the common check in
            // AbstractOAuthClient runs on them before the passcode check here.
            AbstractOAuthClient.checkProperties(
                OAuthClientBuilder(
                    this@Builder.clientID,
                    this@Builder.redirectURL,
                    this@Builder.grantType
                )
            )
            if (passcode == null) propertyMissing("passcode")

            // The !! assertions depend on the checks above having dealt with null values;
            // readonlypasscode is passed as is and may be null.
            return OAuthClientPassword(
                this@Builder.clientID!!,
                this@Builder.redirectURL!!,
                this@Builder.grantType!!,
                this@Builder.passcode!!,
                this@Builder.readonlypasscode
            )
        }
    }

    companion object {
        @JvmStatic
        fun createClientFromJsonString(str: String): OAuthClientPassword {
            // Decoding uses the same Json configuration as toString; readonlypasscode falls back
            // to its null default when the key is absent.
            return SDKUtils.getJson().decodeFromString<OAuthClientPassword>(str)
        }
    }
}
