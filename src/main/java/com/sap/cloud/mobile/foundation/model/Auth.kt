package com.sap.cloud.mobile.foundation.model

import kotlinx.serialization.Serializable

/**
 * Base of the authentication configurations of an [AppConfig].
 */
@Serializable
abstract class Auth {
    /**
     * The authentication method this configuration describes.
     */
    abstract val authMethod: AuthMethod
}
