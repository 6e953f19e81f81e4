package com.sap.cloud.mobile.foundation.networking

import okio.Buffer
import okio.ForwardingSource
import okio.Source

/**
 * Progress reporting for transfers.
 */
object Progress {
    /**
     * Wraps [source] so each read tells [listener] the bytes read so far out of [totalBytes].
     */
    @JvmStatic
    fun sourceWithProgress(source: Source, totalBytes: Long, listener: ProgressListener): Source =
        object : ForwardingSource(source) {
            private var bytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                if (read > 0) bytesRead += read
                val percent = if (totalBytes > 0) (bytesRead * 100 / totalBytes).toInt().coerceIn(0, 100) else 100
                listener.update(bytesRead, if (read == -1L) 100 else percent)
                return read
            }
        }
}
