/*
 * Uploads recorded app usage data as a WorkManager background job. doWork reads a target id and a
 * silent flag from the input data and builds upload parameters from the usage store for its last
 * session end date. It then posts one multipart JSON file per app version to a URL taken from the
 * settings. A successful post removes that snapshot's records; any failure stops the loop and ends
 * the work with an error message and code in the output data. Progress is reported as 0 at the
 * start, as file-upload values during each post, and as 100 at the end.
 */
package com.sap.cloud.mobile.foundation.usage

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.sap.cloud.mobile.foundation.R
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKExceptions
import com.sap.cloud.mobile.foundation.common.toServiceResultFailure
import com.sap.cloud.mobile.foundation.common.errorMessage
import com.sap.cloud.mobile.foundation.common.newSilentCall
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import com.sap.cloud.mobile.foundation.networking.FileUploadProgressRequestBody

import java.io.File

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request

import org.slf4j.LoggerFactory

class UsageUploadWorker(private val appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        try {
            reportProgress(0)

            // Uses the default target id when the input has no target; silent defaults to false.
            val target = inputData.getString(INPUT_WORKER_USAGE_TARGET_ID) ?: AppUsage.getDefaultTargetId()
            val silent = inputData.getBoolean(INPUT_WORKER_IS_SILENT, false)

            // Prepare upload parameters
            val params = prepareParam(target, silent)

            // Empty store
            if (params.currentStoreAppVersions.isEmpty()) {
                logger.warn("Empty usage data, nothing to upload.")
                // Thrown as an SDKExceptions so the first catch reports its own message and code.
                // The version list is also empty when the store has no last session end date.
                throw SDKExceptions.EmptyUsageUploadException
            }

            // Upload current store
            uploadStore(params)

            return Result.success()
        } catch (e: SDKExceptions) {
            // SDKExceptions keep their message and code unchanged, while any other exception gets
            // a localized message and a code from toServiceResultFailure.
            val outputData = workDataOf(
                OUTPUT_WORKER_USAGE_ERROR to e.message,
                OUTPUT_WORKER_USAGE_ERROR_CODE to e.code.code
            )
            return Result.failure(outputData)
        } catch (e: Exception) {
            logger.error("Failed to upload usage data: ${e.message}")
            val errorMessage = String.format(appContext.getString(R.string.usage_upload_failed_message, e.message))
            val failure = e.toServiceResultFailure()
            val outputData = workDataOf(
                OUTPUT_WORKER_USAGE_ERROR to errorMessage,
                OUTPUT_WORKER_USAGE_ERROR_CODE to failure.code.code
            )
            return Result.failure(outputData)
        } finally {
            // Runs on success and on both failure paths, so observers always end at 100.
            reportProgress(100)
        }
    }

    private fun uploadStore(param: AppUsageUploader.UploadParam) {

        for (appVersion in param.currentStoreAppVersions) {
            val snapshot: AppUsageSnapshot =
                param.currentStore.getSnapshot(param.target, param.currentStoreDate, appVersion)
            // Only the store with this exact name makes getJson build inner usage JSON.
            val isInnerUsage = param.currentStore.storeName == "SAP_AUTOMATIC_USAGE_STORE"

            val uploadFile = snapshot.jsonFile
            val json = snapshot.getJson(isInnerUsage)
            if (json != null) {
                AppUsageUploader.writeJson(uploadFile, json)
            } else {
                // A missing JSON for any version aborts the whole run, even though earlier
                // versions may already be uploaded and their records removed.
                throw SDKExceptions.EmptyUsageUploadException
            }
            val result = requestUpload(param, snapshot, uploadFile)

            if (result is ServiceResult.FAILURE) {
                // Turning a failed result into an exception stops the loop at the first failed
                // version. The exception reaches the generic catch in doWork, and the records of
                // the remaining versions are not removed here.
                throw IllegalStateException(result.message.toString())
            }
        }
    }

    private fun reportProgress(progress: Int) {
        val workDataOf = workDataOf(
            USAGE_UPLOAD_PROGRESS to progress
        )
        // setProgress is launched on MainScope and not awaited, so this method returns before the
        // progress is stored.
        MainScope().launch {
            setProgress(workDataOf)
        }
    }

    private fun requestUpload(
        uploadParam: AppUsageUploader.UploadParam,
        snapshot: AppUsageSnapshot,
        uploadFile: File
    ): ServiceResult<Boolean> {
        // The file part's body forwards its upload progress values to reportProgress as it is
        // sent.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addPart(
                Headers.headersOf(
                    "Content-Disposition",
                    "form-data; name=\"file\"; filename=\"" +
                        uploadFile.name + "\""
                ),
                FileUploadProgressRequestBody(uploadFile, "text/plain".toMediaType()) { progress ->
                    reportProgress(progress)
                }
            )
            .build()
        val request = Request.Builder()
            .url(uploadParam.url)
            .post(requestBody)
            .build()

        // The silent flag chooses the newSilentCall extension instead of a plain newCall.
        val call = if (uploadParam.isSilent) uploadParam.client.newSilentCall(request) else uploadParam.client.newCall(request)
        // execute blocks until a response arrives, and use closes the response when the block
        // returns.
        call.execute().use { response ->
            val result =
                if (response.code in 200..201) {
                    // Only status 200 or 201 counts as success. Only then are the snapshot records
                    // removed and UsageBroker notified.
                    snapshot.removeRecords()
                    UsageBroker.uploadedSuccessfully(appContext)
                    ServiceResult.SUCCESS(true) // success
                } else {
                    ServiceResult.FAILURE(response.errorMessage()) // something went wrong, try again later
                }
            // The JSON file is deleted after a response, whether the upload succeeded or not, and
            // a failed delete is only logged.
            if (!uploadFile.delete()) {
                logger.debug("Failed to delete usage upload file after upload.")
            }
            return result
        }
    }

    private fun prepareParam(target: String, silent: Boolean): AppUsageUploader.UploadParam {
        val param = AppUsageUploader.UploadParam()
        param.isSilent = silent
        param.client = ClientProvider.get()
        param.url = AppUsageUploader.getURL(SettingsProvider.get())
        param.target = target

        // Read current data store
        param.currentStore = AppUsage.getStore()
        param.currentStoreDate = param.currentStore.lastSessionEndDate()
        param.currentStoreAppVersions = param.currentStoreDate?.let {
            // Versions are read only when a last session end date exists; otherwise the list is
            // empty.
            param.currentStore.getAppVersions(target, param.currentStoreDate!!)
        } ?: listOf()

        // No unattributed data store is used
        param.unattributedStore = null
        param.unattributedStoreDate = null
        param.unattributedStoreAppVersions = listOf()

        return param
    }

    /**
     * Keys for this worker's tag and for its input, output and progress data.
     */
    companion object {
        const val USAGE_UPLOAD_WORKER_TAG = "usage.upload.worker.tag"
        const val USAGE_UPLOAD_PROGRESS = "progress.usage.upload"
        const val INPUT_WORKER_USAGE_TARGET_ID = "usage.upload.worker.target.id"
        const val INPUT_WORKER_IS_SILENT = "usage.upload.worker.is.silent"
        const val OUTPUT_WORKER_USAGE_ERROR = "usage.upload.worker.error"
        const val OUTPUT_WORKER_USAGE_ERROR_CODE = "usage.upload.worker.error.code"

        private val logger = LoggerFactory.getLogger(UsageUploadWorker::class.java)
    }
}
