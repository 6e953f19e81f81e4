package com.sap.cloud.mobile.foundation.networking

/**
 * Trace levels of a passport.
 */
enum class TraceFlag(val value: Int) {
    TRCLVL_NONE(0x0000),
    TRCLVL_LOW(0x0001),
    TRCLVL_MEDIUM(0x0002),
    TRCLVL_HIGH(0x0003)
}
