/*
 * Holds the SAML challenge header and value that start a sign-in, and the finish parameter, value
 * and URL that end it. Builder starts from the same defaults as the constructor and hands every
 * field over. A field left unset keeps its default, and finishParameterValue and finishUrl stay
 * null unless set.
 */
package com.sap.cloud.mobile.foundation.model

import kotlinx.serialization.Serializable

/**
 * The SAML settings of an application: the challenge header that starts the sign-in, and the
 * finish page that ends it.
 */
@Serializable
class SamlConfig private constructor(
    val authChallengeHeader: String = DEFAULT_CHALLENGE_HEADER,
    val authChallengeHeaderValue: String = DEFAULT_CHALLENGE_VALUE,
    val finishParameter: String = DEFAULT_FINISH_PARAMETER,
    val finishParameterValue: String? = null,
    val finishUrl: String? = null
) {
    class Builder {
        private var authChallengeHeader = DEFAULT_CHALLENGE_HEADER
        private var authChallengeHeaderValue = DEFAULT_CHALLENGE_VALUE
        private var finishParameter = DEFAULT_FINISH_PARAMETER
        private var finishParameterValue: String? = null
        private var finishUrl: String? = null

        fun authChallengeHeader(header: String) = apply { authChallengeHeader = header }
        fun authChallengeHeaderValue(value: String) = apply { authChallengeHeaderValue = value }
        fun finishParameter(parameter: String) = apply { finishParameter = parameter }
        fun finishParameterValue(value: String?) = apply { finishParameterValue = value }
        fun finishUrl(url: String) = apply { finishUrl = url }

        /**
         * No checks run here, so every combination is accepted, including both finish fields left
         * null.
         */
        fun build() = SamlConfig(authChallengeHeader, authChallengeHeaderValue, finishParameter, finishParameterValue, finishUrl)
    }

    companion object {
        const val DEFAULT_CHALLENGE_HEADER = "com.sap.cloud.security.login"
        const val DEFAULT_CHALLENGE_VALUE = "login-request"
        const val DEFAULT_FINISH_PARAMETER = "finishEndpointParam"
    }
}
