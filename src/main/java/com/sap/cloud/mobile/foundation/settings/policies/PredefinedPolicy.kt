package com.sap.cloud.mobile.foundation.settings.policies

/**
 * Base of the policies an administrator sets for the application on the server.
 */
abstract class PredefinedPolicy {
    /**
     * Returns the policy as JSON, default values included.
     */
    abstract fun toStringWithDefaultValues(): String

    /**
     * Returns the policy as JSON with every key present, as the application reads it.
     */
    fun toJsonString(): String = toStringWithDefaultValues()
}
