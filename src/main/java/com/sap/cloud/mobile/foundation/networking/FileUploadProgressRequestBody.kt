/*
 * Streams a file as an OkHttp request body while reporting upload progress. writeTo wraps the file
 * source with Progress.sourceWithProgress and passes this object as the listener, so each update
 * callback logs the percentage and forwards it to the optional progressListener.
 */
package com.sap.cloud.mobile.foundation.networking

import java.io.File
import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly

import okio.BufferedSink
import okio.source

import org.slf4j.LoggerFactory

internal class FileUploadProgressRequestBody(
    private val file: File,
    private val mediaType: MediaType?,
    private val progressListener: ((Int) -> Unit)? = null
) : RequestBody(), ProgressListener {
    override fun contentType(): MediaType? {
        return mediaType
    }

    override fun contentLength(): Long {
        return file.length()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val source = Progress.sourceWithProgress(file.source(), contentLength(), this)
        try {
            // Moves up to 2048 bytes per pass into the sink's buffer and flushes each chunk so
            // data goes out as it is read; read returns -1 at end of file, which ends the loop.
            while (source.read(sink.buffer, 2048) != -1L) {
                sink.flush()
            }
        } finally {
            source.closeQuietly()
        }
    }

    override fun update(bytesRead: Long, percentComplete: Int) {
        logger.debug("File upload percentage: $percentComplete")
        progressListener?.invoke(percentComplete)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(FileUploadProgressRequestBody::class.java)
    }
}
