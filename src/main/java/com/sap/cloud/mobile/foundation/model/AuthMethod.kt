package com.sap.cloud.mobile.foundation.model

/**
 * The authentication methods an application can be configured with.
 */
enum class AuthMethod {
    BASIC,
    CERTS,
    NONE,
    OAUTH,
    SAML,
    CF_API_KEY_ONLY
}
