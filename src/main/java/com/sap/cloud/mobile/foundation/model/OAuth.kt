/*
 * Models the OAuth authentication type and builds it from two sources: a JSON string whose nested
 * config object is passed to OAuthConfig, or a flat string map whose keys depend on the content
 * format. Both paths assemble an OAuthConfig and then wrap it with the Builder, which calls
 * propertyMissing when no config was set. In the map path, MDK_URL keys yield one
 * authorization-code client. URL keys yield either a password client or a generic client, chosen
 * by the grant type, and any other format goes to formatNotSupport.
 */
package com.sap.cloud.mobile.foundation.model

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Representation of the "OAuth" authentication type in MDK.
 */
@Serializable
class OAuth private constructor(
        /** The OAuth configuration. */
        val config: OAuthConfig,

        /** If a one-time password required.*/
        val requireOtp: Boolean,

        /** The type of the authentication mechanism. */
        @Required
        val type: String = "oauth2"
) : Auth() {
    override val authMethod: AuthMethod
        get() = AuthMethod.OAUTH

    /** Represents the Builder for [OAuth] */
    class Builder {
        private var config: OAuthConfig? = null
        /**
         * Defaults to false, and the setter is internal, so callers outside the module cannot turn
         * it on.
         */
        private var requireOtp = false

        /** Add the configuration of the OAuth. */
        fun config(config: OAuthConfig) = apply { this.config = config }

        /** Add if a one-time password is required. */
        internal fun requireOtp(requireOtp: Boolean) = apply {this.requireOtp = requireOtp}

        /** Build an instance of the [OAuth]. */
        fun build() = OAuth(
                config = config ?: propertyMissing("config"),
                requireOtp = requireOtp
        )
    }

    /**
     * The JSON is assembled by hand, and config is embedded through OAuthConfig's own toString, so
     * the result is a valid JSON object only when that toString returns one.
     */
    override fun toString() : String {
        return """
            {
                "type": "${type}",
                "config": ${config},
                "requireOtp": ${requireOtp}
            }
        """.trimIndent()
    }

    companion object {
        /**
         * Keys of the URL format, where settings of the first OAuth client carry the "oauth.0."
         * prefix.
         */
        private const val OAUTH_0_CLIENT_ID = "oauth.0.clientID"
        private const val OAUTH_0_CLIENT_REDIRECT_URL = "oauth.0.redirectURL"
        private const val OAUTH_0_GRANT_TYPE = "oauth.0.grantType"
        private const val OAUTH_0_READONLYPASSCODE = "oauth.0.readonlypasscode"
        private const val OAUTH_0_PASSCODE = "oauth.0.passcode"
        const val GRANT_TYPE_PASSWORD = "password"

        const val GRANT_TYPE = "grantType"
        const val RESPONSE_TYPE_CODE = "code"
        const val GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code"
        private const val AUTHORIZATION_ENDPOINT = "authorizationEndpoint"
        private const val TOKEN_ENDPOINT = "tokenEndpoint"
        private const val REQUIRE_OTP = "requireOtp"
        /**
         * Keys of the MDK_URL format, which uses capitalized names.
         */
        private const val AUTHORIZATION_ENDPOINT_URL = "AuthorizationEndpointUrl"
        private const val TOKEN_URL = "TokenUrl"
        private const val CLIENT_ID = "ClientId"
        private const val REDIRECT_URL = "RedirectUrl"
        @JvmStatic
        fun createAuthFromJsonString(str: String): OAuth {
            // A missing "config" object makes getJSONObject throw a JSONException, while a missing
            // requireOtp falls back to false.
            val jsonObj = JSONObject(str)
            return Builder()
                .config(OAuthConfig.createConfigFromJsonString(jsonObj.getJSONObject("config").toString()))
                .requireOtp(jsonObj.optBoolean(REQUIRE_OTP, false))
                .build()
        }

        @JvmStatic
        @Throws(AppConfigException.FormatNotSupported::class, UnsupportedEncodingException::class)
        fun createAuthFromMap(map: Map<String, String>, stringFormat: AppConfig.ContentFormat): OAuth {
            val configBuilder = OAuthConfig.Builder()
            when (stringFormat) {
                // All four MDK_URL keys are required, and a missing one goes to propertyMissing;
                // the single client always gets the authorization_code grant.
                AppConfig.ContentFormat.MDK_URL -> {
                    configBuilder.authorizationEndpoint(
                            map[AUTHORIZATION_ENDPOINT_URL] ?: propertyMissing(AUTHORIZATION_ENDPOINT_URL)
                    )
                    configBuilder.tokenEndpoint(
                            map[TOKEN_URL] ?: propertyMissing(TOKEN_URL)
                    )
                    configBuilder.addClient(
                            OAuthClient.Builder()
                                    .grantType(GRANT_TYPE_AUTHORIZATION_CODE)
                                    .clientID(
                                            map[CLIENT_ID] ?: propertyMissing(CLIENT_ID)
                                    )
                                    .redirectURL(
                                            map[REDIRECT_URL] ?: propertyMissing(REDIRECT_URL)
                                    )
                                    .build()
                    )
                }
                AppConfig.ContentFormat.URL -> {
                    configBuilder.tokenEndpoint(
                            map[TOKEN_ENDPOINT] ?: propertyMissing(TOKEN_ENDPOINT)
                    )
                    configBuilder.authorizationEndpoint(
                            map[AUTHORIZATION_ENDPOINT] ?: propertyMissing(AUTHORIZATION_ENDPOINT)
                    )
                    val redirectURL = map[OAUTH_0_CLIENT_REDIRECT_URL]?.let { URLDecoder.decode(it, "utf-8") }
                            ?: propertyMissing(OAUTH_0_CLIENT_REDIRECT_URL)
                    val clientID = map[OAUTH_0_CLIENT_ID]
                            ?: propertyMissing(OAUTH_0_CLIENT_ID)
                    // Read without a fallback, because only the non-password branch treats a
                    // missing grant type as an error.
                    val grantType = map[OAUTH_0_GRANT_TYPE]
                    if (grantType == GRANT_TYPE_PASSWORD) {
                        // The password grant needs a passcode, while the read-only passcode is
                        // optional and may be passed as null.
                        val passcode = map[OAUTH_0_PASSCODE]
                            ?: propertyMissing(OAUTH_0_PASSCODE)
                        configBuilder.addOauthClient(OAuthClientPassword.Builder()
                            .grantType(grantType)
                            .redirectURL(redirectURL)
                            .clientID(clientID)
                            .passcode(passcode)
                            .readonlyPasscode(map[OAUTH_0_READONLYPASSCODE])
                            .build())
                    } else {
                        // Every grant type other than "password", including a missing one, reaches
                        // this branch, and a null grant type goes to propertyMissing.
                        configBuilder.addClient(OAuthClient.Builder()
                            .grantType(grantType ?: propertyMissing(OAUTH_0_GRANT_TYPE))
                            .redirectURL(redirectURL)
                            .clientID(clientID)
                            .build())
                    }
                }
                else -> {
                    // Formats other than MDK_URL and URL end here, and the method declares
                    // AppConfigException.FormatNotSupported for this case.
                    formatNotSupport()
                }
            }
            // requireOtp is never set on this path, so an OAuth built from a map always has
            // requireOtp false.
            return Builder().config(configBuilder.build()).build()
        }
    }
}
