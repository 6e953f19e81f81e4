package com.sap.cloud.mobile.foundation.networking

/**
 * Kinds of component that write a passport.
 */
enum class ComponentType(val value: Int) {
    UNDEFINED(0),
    TRACELIB(1)
}
