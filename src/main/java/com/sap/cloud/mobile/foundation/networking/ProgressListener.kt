package com.sap.cloud.mobile.foundation.networking

/**
 * Told how far a transfer has got.
 */
interface ProgressListener {
    /**
     * @param bytesRead the bytes transferred so far
     * @param percentComplete the share of the total, 0 to 100
     */
    fun update(bytesRead: Long, percentComplete: Int)
}
