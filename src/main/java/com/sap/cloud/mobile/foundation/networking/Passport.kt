/*
 * Holds the fields of a tracing passport and turns them into a hex header value through
 * DSRPassport. Field lengths are checked at construction, so an oversized value throws
 * IllegalArgumentException before any header is built. The companion's root context ID is created
 * once and shared by every passport, while the transaction ID, connection ID and counter are
 * supplied on each header call.
 */
package com.sap.cloud.mobile.foundation.networking

import com.sap.jdsr.passport.DSRPassport
import com.sap.jdsr.util.ConvertHelper

import java.nio.ByteBuffer
import java.util.UUID

data class Passport(
    val traceFlag: TraceFlag = TraceFlag.TRCLVL_LOW,
    val componentName: String = PassportManager.componentName,
    val userID: String = "dummy",
    val action: String = "HTTP_Request",
    val prevComponentName: String = componentName,
    val componentType: ComponentType = ComponentType.TRACELIB
) {

    init {
        require(componentName.length <= 32) { "Component Name should contain no more than 32 characters!" }
        require(userID.length <= 32) { "User ID should contain no more than 32 characters!" }
        require(action.length <= 40) { "Action should contain no more than 40 characters!" }
        require(prevComponentName.length <= 32) { "Previous Component Name should contain no more than 32 characters!" }
    }

    /**
     * Combines this instance's fields with the per-call transaction and connection values and the
     * shared rootContextID, then hex-encodes the resulting netPassport bytes.
     */
    fun getHeaderValue(transactionID: String?, connectionID: ByteArray?, connectionCounter: Int): String {
        val dSRPassport = DSRPassport(
            3, traceFlag.value, componentName, 0, userID, action,
            11, prevComponentName, transactionID, "",
            componentType.value, rootContextID, connectionID, connectionCounter
        )
        return ConvertHelper.byteArrayToHex(dSRPassport.netPassport)
    }

    companion object {
        /**
         * Initialised once with the companion, so every Passport in the process carries the same
         * root context ID.
         */
        private val rootContextID: ByteArray = getBytesFromUUID(UUID.randomUUID())

        @JvmStatic
        fun getBytesFromUUID(uuid: UUID): ByteArray {
            // Packs the UUID into 16 bytes: the high 64 bits first, then the low 64 bits, in
            // ByteBuffer's default big-endian order.
            val bb = ByteBuffer.wrap(ByteArray(16))
            bb.putLong(uuid.mostSignificantBits)
            bb.putLong(uuid.leastSignificantBits)
            return bb.array()
        }
    }
}
