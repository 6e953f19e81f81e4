/*
 * Holds an OAuth client's ID, redirect URL and grant type, created by decoding JSON or through a
 * Builder that validates its fields first, and written back to JSON by toString.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlin.jvm.JvmStatic

@Serializable
data class OAuthClient(
    override val clientID: String,
    override val redirectURL: String,
    override val grantType: String
) : AbstractOAuthClient {
    companion object {
        /**
         * JvmStatic lets Java call this parser statically; malformed JSON or missing fields make
         * decodeFromString throw rather than return null.
         */
        @JvmStatic
        fun createClientFromJsonString(str: String): OAuthClient = SDKUtils.getJson().decodeFromString<OAuthClient>(str)
    }

    class Builder {
        private var clientID: String? = null
        private var redirectURL: String? = null
        private var grantType: String? = null

        /**
         * Set client ID
         */
        fun clientID(clientID: String): Builder {
            this.clientID = clientID
            return this
        }

        /**
         * Set redirectURL
         */
        fun redirectURL(redirectURL: String): Builder {
            this.redirectURL = redirectURL
            return this
        }

        /**
         * Set grantType
         */
        fun grantType(grantType: String): Builder {
            this.grantType = grantType
            return this
        }

        /**
         * Build and generate a OAuthClient after checking the properties.
         */
        fun build(): OAuthClient {
            // Validation runs first; if any field is still null after it returns, the !! below
            // throws NullPointerException.
            AbstractOAuthClient.checkProperties(OAuthClientBuilder(clientID, redirectURL, grantType))
            return OAuthClient(
                clientID!!,
                redirectURL!!,
                grantType!!
            )
        }
    }

    /**
     * Uses the same Json instance as createClientFromJsonString, so this output can be parsed back
     * into an OAuthClient.
     */
    override fun toString(): String = SDKUtils.getJson().encodeToString(serializer(), this)


}
