/*
 * Closed set of configuration errors: two data variants put the failing property, and its value,
 * into the message, while three singleton objects carry an empty message.
 */
package com.sap.cloud.mobile.foundation.model

sealed class AppConfigException(message: String) : Exception(message) {

    data class PropertyMissing(val property: String) : AppConfigException(property)

    data class InvalidPropertyValue(val property: String, val value: Any) : AppConfigException("$property: $value")

    object FormatNotSupported : AppConfigException("")

    object SignatureVerificationFail : AppConfigException("")

    object InvalidPublicKey : AppConfigException("")
}
