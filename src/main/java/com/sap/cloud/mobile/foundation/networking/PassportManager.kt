/*
 * Process-wide holder of the current passport and the values fed into its header.
 * getPassportHeader makes a fresh random transaction ID on every call, while getHeaderForTest
 * reuses the last one. clear does not drop the passport at once; it sets a flag so the next read
 * of passport falls back to the default.
 */
package com.sap.cloud.mobile.foundation.networking

import com.sap.jdsr.util.ConvertHelper

import java.util.UUID

object PassportManager {

    private var passportIsNull = false

    private var connectionCounter = 0
    private var connectionID: ByteArray? = null
    private var transactionID: String? = null

    /**
     * Keeps only the text before the first '-', so "5.1.2" stays "5.1.2" and a value like
     * "5.1.2-x" would become "5.1.2".
     */
    private val versionCode = "5.1.2".split('-')[0]
    internal val componentName = "SAPCPSDKFORADR-$versionCode"
    private val defaultPassport: Passport = MeteringPassportBuilder()
        .setAction("HTTP_Request")
        .setComponentName(componentName)
        .setComponentType(ComponentType.TRACELIB)
        .setPrevComponentName(componentName)
        .build()

    var passport: Passport = defaultPassport
        get() {
            // Resetting happens lazily here, on the first read after clear, and a setter call in
            // between cancels the pending reset.
            if (passportIsNull) {
                field = defaultPassport
                passportIsNull = false
            }
            return field
        }
        set(value) {
            field = value
            passportIsNull = false
        }

    fun clear() {
        passportIsNull = true
    }

    fun getPassportHeader(): String {
        transactionID = ConvertHelper.byteArrayToHex(Passport.getBytesFromUUID(UUID.randomUUID()))
        return passport.getHeaderValue(transactionID, connectionID, connectionCounter)
    }

    internal fun getHeaderForTest(): String {
        return passport.getHeaderValue(transactionID, connectionID, connectionCounter)
    }
}
