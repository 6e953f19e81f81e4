/*
 * Throwing helpers for each AppConfigException variant; because they return Nothing, callers can
 * use them as expressions, such as the right side of an elvis fallback when a map key is absent.
 */
package com.sap.cloud.mobile.foundation.model

@Throws(AppConfigException.FormatNotSupported::class)
fun formatNotSupport(): Nothing = throw AppConfigException.FormatNotSupported

@Throws(AppConfigException.SignatureVerificationFail::class)
fun signatureVerificationFail(): Nothing = throw AppConfigException.SignatureVerificationFail

@Throws(AppConfigException.InvalidPublicKey::class)
fun invalidPublicKey(): Nothing = throw AppConfigException.InvalidPublicKey

fun propertyMissing(property: String): Nothing = throw AppConfigException.PropertyMissing(property)

fun propertyValueNotValid(property: String, value: Any): Nothing {
    throw AppConfigException.InvalidPropertyValue(property, value)
}
