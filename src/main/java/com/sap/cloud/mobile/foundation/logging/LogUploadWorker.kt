package com.sap.cloud.mobile.foundation.logging

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.sap.cloud.mobile.foundation.R
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import java.io.File

/**
 * Work manager worker implementation to upload a single file to the backend system.
 */
class LogUploadWorker (
        private val context : Context,
        params : WorkerParameters)
    : CoroutineWorker(context, params) {

    companion object {
        /**
         * Name of the file to upload.
         */
        const val INPUT_LOG_FILE_NAME = "input.log.upload.worker.file.name"

        /**
         * Whether to upload log silently or not.
         */
        const val INPUT_SILENT = "input.log.upload.worker.silent"

        /**
         * Progress notification of the upload.
         */
        const val LOG_UPLOAD_PROGRESS = "progress.log.upload"

        /**
         * Error message output of the work in case of failure.
         */
        const val OUTPUT_LOG_UPLOAD_ERROR = "output.log.upload.error.message"

        /**
         * Tag of the log uploader workers.
         */
        const val LOG_UPLOAD_TAG = "tag.log.upload.worker"

        private val logger = LoggerFactory.getLogger(LogUploadWorker::class.java)
    }

    override suspend fun doWork() : Result {
        // This throw is outside the try below, so a missing file name is never retried.
        val fileName = inputData.getString(INPUT_LOG_FILE_NAME) ?: throw IllegalStateException("No log upload file specified.")
        val uploadFile = File(fileName)
        val silent = inputData.getBoolean(INPUT_SILENT,false)

        // runAttemptCount starts at 0, so the fourth run gives up: three upload attempts are made
        // before the file is marked failed.
        if (runAttemptCount > 2) {
            logger.debug("log upload retried too many times.")
            // rename the file to indicate something is wrong
            uploadFile.renameTo(File(uploadFile.absolutePath + ".failed"))
            reportProgress(100)
            val errorData = workDataOf(OUTPUT_LOG_UPLOAD_ERROR to context.getString(R.string.log_retry_too_many_times))
            return Result.failure(errorData)
        }

        try {
            reportProgress(0)

            // upload the file
            val request = LogUploaderUtil.prepareUploadRequest(uploadFile) { reportProgress(it) }
            val call = if (silent) SDKUtils.newSilentCall(ClientProvider.get(), request) else ClientProvider.get().newCall(request)
            val result = call.execute()
            // use closes the response on both the success and the throwing path.
            result.use {
                if (result.isSuccessful) {
                    // A failed delete is only logged; the upload still counts as success.
                    if (!uploadFile.delete()) {
                        logger.debug("Failed to delete log file after upload.")
                    }
                    reportProgress(100)
                    return Result.success()
                } else {
                    throw IllegalStateException(SDKUtils.errorMessage(it).toString())
                }
            }
        } catch (e: Exception) {
            logger.error("Failed to upload log: ${e.message}")
            // Every exception here, including a non-successful response, becomes a retry until the
            // attempt limit above is reached.
            return Result.retry()
        }
    }

    // reports progress from the main scope
    private fun reportProgress(percentage: Int) {
        // launch does not suspend doWork, so progress updates are not awaited and may land after
        // the result is returned.
        MainScope().launch {
            // report progress.
            val data = workDataOf(
                    LOG_UPLOAD_PROGRESS to percentage)
            setProgress(data)
        }
    }
}
