package com.sap.cloud.mobile.foundation.model

/**
 * An OAuth client of an [OAuthConfig].
 */
interface AbstractOAuthClient {
    val clientID: String
    val redirectURL: String
    val grantType: String

    companion object {
        /**
         * Throws [AppConfigException.PropertyMissing] for the first property the builder lacks.
         */
        @JvmStatic
        fun checkProperties(builder: OAuthClientBuilder) {
            if (builder.clientID.isNullOrEmpty()) propertyMissing("clientID")
            if (builder.redirectURL.isNullOrEmpty()) propertyMissing("redirectURL")
            if (builder.grantType.isNullOrEmpty()) propertyMissing("grantType")
        }
    }
}
