/*
 * Serializable passcode rules with defaults for every field, so keys the server leaves out fall
 * back to those values.
 */
package com.sap.cloud.mobile.foundation.settings.policies

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The passcode rules an administrator sets, under the names the server sends.
 */
@Serializable
data class PasscodePolicy(
    val passwordPolicyEnabled: Boolean = false,
    val passwordPolicyDefaultPasswordAllowed: Boolean = true,
    val passwordPolicyDigitRequired: Boolean = false,
    val passwordPolicyExpiresInNDays: Int = 0,
    val passwordPolicyFingerprintEnabled: Boolean = true,
    val passwordPolicyLockTimeout: Int = 0,
    val passwordPolicyIsDigitsOnly: Boolean = false,
    val passwordPolicyLowerRequired: Boolean = false,
    val passwordPolicyMinLength: Int = 8,
    val passwordPolicyMinUniqueChars: Int = 0,
    val passwordPolicyRetryLimit: Int = 3,
    val passwordPolicySpecialRequired: Boolean = false,
    val passwordPolicyUpperRequired: Boolean = false
) : PredefinedPolicy() {
    /**
     * Whether default-valued fields appear here depends on the configuration that SDKUtils.getJson
     * returns.
     */
    override fun toString(): String = SDKUtils.getJson().encodeToString(serializer(), this)

    /**
     * encodeDefaults writes every field. For example, a policy built with no arguments still emits
     * passwordPolicyMinLength 8 and passwordPolicyRetryLimit 3.
     */
    override fun toStringWithDefaultValues(): String = Json { encodeDefaults = true }.encodeToString(serializer(), this)
}
