/*
 * Runs as a WorkManager coroutine worker that downloads a client resource and stores its bytes in
 * the app's private files directory. doWork reads a serialized bundle, an overwrite flag and a
 * file name from its input data, fetches the bytes through ClientResourceService, then hands them
 * to saveToFile. A successful save returns the file name under WORKER_RESOURCE_DOWNLOAD_DATA. A
 * failed download, or any exception while saving, becomes a failure result with a message under
 * WORKER_RESOURCE_DOWNLOAD_ERROR.
 */
package com.sap.cloud.mobile.foundation.clientresources

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import java.io.File
import java.io.IOException
import org.slf4j.LoggerFactory

class ClientResourceDownloadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val resourceString = inputData.getString(INPUT_DATA_RES_BUNDLE)
        // When the bundle string is absent, resourceBundle stays null and is still passed to the
        // download call.
        val resourceBundle = resourceString?.let { ClientResourceBundle.createResourceBundleFromString(it) }
        // Overwriting is allowed unless the caller explicitly sets the flag to false.
        val overwriteFile = inputData.getBoolean(INPUT_DATA_OVERWRITE_FILE, true)
        // Without a given name, every run writes to the same temp file in filesDir.
        val fileName = inputData.getString(INPUT_DATA_FILE_NAME) ?: TEMP_FILE_FOR_BYTE_STREAM

        val clientResourceService = ClientResourceService()
        val result = clientResourceService.downloadClientResource(resourceBundle)
        return when (result) {
            is ServiceResult.SUCCESS -> try {
                saveToFile(applicationContext, result.data!!, fileName, overwriteFile)
                val outputData = workDataOf(WORKER_RESOURCE_DOWNLOAD_DATA to fileName)
                ListenableWorker.Result.success(outputData)
            } catch (ex:Exception) {
                logger.error("Saving file error: ${ex.message}")
                // Any exception from saving gets this same fixed message, including an IOException
                // while writing.
                val outputData = workDataOf(WORKER_RESOURCE_DOWNLOAD_ERROR to "File already exists or cannot be overwritten.")
                ListenableWorker.Result.failure(outputData)
            }
            is ServiceResult.FAILURE -> {
                // The service's own failure message is passed on unchanged to the caller.
                val outputData = workDataOf(WORKER_RESOURCE_DOWNLOAD_ERROR to result.message)
                ListenableWorker.Result.failure(outputData)
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ClientResourceDownloadWorker::class.java)
        /**
         * Input Data Constant for storing Resource Bundle String.
         */
        const val INPUT_DATA_RES_BUNDLE = "worker_input_data_resource_bundle"
        /**
         * Input Data Constant for storing Boolean value to indicate if the destination file can be overwritten.
         */
        const val INPUT_DATA_OVERWRITE_FILE = "worker_input_data_overwrite"
        /**
         * Input Data Constant for name of the destination file.
         */
        const val INPUT_DATA_FILE_NAME = "worker_input_data_file_name"
        /**
         * Name of temp file to store the ByteStream
         */
        const val  TEMP_FILE_FOR_BYTE_STREAM = "sap_client_resource_temp.dat"
        /**
         * Key for getting the location of the downloaded file in worker result
         */
        const val WORKER_RESOURCE_DOWNLOAD_DATA = "worker.resource.download.data"
        /**
         * Key for getting the worker error in worker result
         */
        const val WORKER_RESOURCE_DOWNLOAD_ERROR = "worker.resource.download.error"

        @Throws(IOException::class)
        fun saveToFile(applicationContext: Context, data: ByteArray, fileName: String, overwrite: Boolean) {
            // This resolves to the same filesDir location that openFileOutput writes to, so the
            // existence check applies to the file being written.
            val file = File(applicationContext.filesDir, fileName)
            // The IllegalStateException is caught in doWork and turned into a failure result.
            if (file.exists() && !overwrite)
                throw IllegalStateException("File already exists: $fileName")
            // delete simply returns false when no file exists, so a first save goes ahead.
            file.delete()
            applicationContext.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                it.write(data)
            }
        }
    }

}
