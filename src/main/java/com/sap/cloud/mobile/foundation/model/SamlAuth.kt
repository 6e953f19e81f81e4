package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * SamlAuth is the authentication method while obtaining the registration secrets. It uses
 * the SAML redirect flow.
 */
@Serializable
class SamlAuth private constructor(val config: SamlConfig? = null,
               /**
                * The text describing the auth type, initialized to "saml2.web.post" in the constructor.
                */
               @Required
               val type: String = "saml2.web.post") : Auth() {

    /**
     * Whether a one-time passcode is required.
     */
    internal var requireOtp: Boolean = false

    /**
     * @return [AuthMethod.SAML]
     */
    override val authMethod: AuthMethod
        get() = AuthMethod.SAML

    /**
     * Returns the JSON string representation of this object.
     */
    override fun toString(): String {
        // Uses the same Json instance as createSamlAuthFromJsonString, so this output can be
        // decoded back.
        return SDKUtils.getJson().encodeToString(serializer(), this)
    }

    class Builder {

        private var config: SamlConfig? = null

        fun config(config: SamlConfig): Builder {
            this.config = config
            return this
        }

        fun build(): SamlAuth {
            // Builds a default SamlConfig when none was set, so a built SamlAuth always has a
            // non-null config.
            return SamlAuth(config ?: SamlConfig.Builder().build())
        }

    }

    companion object {

        private const val AUTH_CHALLENGE_HEADER = "authChallengeHeader"
        private const val END_POINT_URL = "endpointUri"
        private const val REDIRECT_PARAM = "redirectParam"

        /**
         * Creates the SamlAuth object from a JSON string.
         */
        @JvmStatic
        fun createSamlAuthFromJsonString(str: String): SamlAuth {
            // Because type is @Required, the input JSON must contain a "type" field even though it
            // has a default.
            return SDKUtils.getJson().decodeFromString<SamlAuth>(str)
        }

        /**
         * Creates the SamlAuth object from a map of key/value strings.
         */
        @JvmStatic
        fun createSamlAuthFromMap(map: Map<String, String>): SamlAuth {
            // authChallengeHeader and endpointUri must be present in the map, or propertyMissing
            // is called; redirectParam is optional and passes null when absent. The key names
            // double as the header and finish-parameter names.
            return SamlAuth.Builder().config(SamlConfig.Builder()
                    .authChallengeHeaderValue(map[AUTH_CHALLENGE_HEADER] ?: propertyMissing(AUTH_CHALLENGE_HEADER))
                    .authChallengeHeader(AUTH_CHALLENGE_HEADER)
                    .finishParameterValue(map[REDIRECT_PARAM])
                    .finishParameter(REDIRECT_PARAM)
                    .finishUrl(map[END_POINT_URL] ?: propertyMissing(END_POINT_URL))
                    .build()).build()
        }
    }
}
