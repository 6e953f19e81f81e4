/*
 * Uploads stored crash reports to mobile services in the background. init registers a CrashHandler
 * for the application. upload, called directly or on a user switch, checks consent and the crashes
 * folder under filesDir, then enqueues a one-time WorkManager request. CrashUploadWorker runs
 * CrashUtil.upload, deletes the folder on success, and returns the uploaded count or an error
 * message as output data. The observer lambda in upload maps that data back to a ServiceResult for
 * the listener.
 */
package com.sap.cloud.mobile.foundation.crash

import android.app.Application
import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationState
import com.sap.cloud.mobile.foundation.mobileservices.MobileService
import com.sap.cloud.mobile.foundation.mobileservices.ServiceListener
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import java.io.File
import org.slf4j.LoggerFactory

/**
 * Service to upload crash logs to mobile service.
 */
class CrashService @JvmOverloads constructor(private val isOnlineOData: Boolean = true) : MobileService() {

    companion object {
        /**
         * Tag put on each upload request and also handed to observeWorker along with it.
         */
        const val TAG_CRASH_UPLOAD_WORKER = "tag.crash.upload.worker"
        internal val LOGGER = LoggerFactory.getLogger(CrashService::class.java)
    }

    /**
     * While this is false, upload schedules nothing and reports a failure to its listener.
     */
    var consented = false

    /**
     * Listener for uploads started by a user switch; it only logs the result.
     */
    private val listener = object : ServiceListener<Int> {
        override fun onServiceDone(result: ServiceResult<Int>) {
            LOGGER.debug("Crash upload finished: $result")
        }
    }

    /**
     * upload builds the crash folder path from this application, so init has to run first.
     */
    public override fun init(application: Application, apiKey: String?) {
        this.application = application
        CrashHandler(application).register()
    }

    override fun onStateChange(state: ApplicationState) {
        // upload the crashes of the previous session when the user switches
        when (state) {
            is ApplicationState.OnUserSwitch -> upload(listener)
            else -> super.onStateChange(state)
        }
    }

    /**
     * Uploads crash reports to mobile service server.
     *
     * @param listener Listener of the upload call.
     */
    fun upload(listener: ServiceListener<Int>) {
        // Nothing is scheduled when consent is off (the listener gets a failure), or when listFiles
        // returns null (folder missing or unreadable) or the folder is empty (it gets 0 uploaded).
        val crashFolder = File(application.filesDir, "crashes")
        if (consented) {
            crashFolder.listFiles().let {
                if (!it.isNullOrEmpty()) {
                    // The work waits until a network that is not roaming is available.
                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                        .build()

                    val request = OneTimeWorkRequest.Builder(CrashUploadWorker::class.java)
                        .setConstraints(constraints)
                        .setInputData(Data.Builder().apply {
                            // WorkManager creates the worker itself, so the OData mode travels as
                            // input data rather than as a field.
                            putBoolean(CrashUploadWorker.WORKER_CRASH_UPLOAD_INPUT_ONLINE, isOnlineOData)
                        }.build())
                        .addTag(TAG_CRASH_UPLOAD_WORKER)
                        .build()
                    // Maps each WorkInfo to a result: SUCCEEDED gives the uploaded count (0 if
                    // absent), FAILED gives the error message, and any other state, or a FAILED
                    // info with no message, gives null.
                    observeWorker(application, request, listener, TAG_CRASH_UPLOAD_WORKER) {
                        when (it.state) {
                            WorkInfo.State.SUCCEEDED -> ServiceResult.SUCCESS(it.outputData.getInt(CrashUploadWorker.WORKER_CRASH_UPLOAD_DATA, 0))
                            WorkInfo.State.FAILED -> it.outputData.getString(CrashUploadWorker.WORKER_CRASH_UPLOAD_ERROR)?.let { message ->
                                ServiceResult.FAILURE(message)
                            }
                            else -> null
                        }
                    }
                } else listener.onServiceDone(ServiceResult.SUCCESS(0))
            }
        } else listener.onServiceDone(ServiceResult.FAILURE("The user has not consented to crash reporting."))
    }

    internal class CrashUploadWorker(val appContext: Context, val params: WorkerParameters) : CoroutineWorker(appContext, params) {

        companion object {
            const val WORKER_CRASH_UPLOAD_DATA = "worker.crash.upload.data"
            const val WORKER_CRASH_UPLOAD_ERROR = "worker.crash.upload.error"
            const val WORKER_CRASH_UPLOAD_INPUT_ONLINE = "worker.crash.upload.input.online"
        }

        override suspend fun doWork(): Result {
            // The default true matches the CrashService constructor default.
            val isOnlineOdata = inputData.getBoolean(WORKER_CRASH_UPLOAD_INPUT_ONLINE, true)
            return when (val result = CrashUtil.upload(appContext, isOnlineOdata)) {
                is ServiceResult.SUCCESS -> {
                    val crashFolder = File(appContext.filesDir, "crashes")
                    // Files are removed only after a successful upload, so a failed run leaves
                    // them for the next upload call.
                    crashFolder.deleteRecursively()
                    Result.success(Data.Builder().apply { put(WORKER_CRASH_UPLOAD_DATA, result.data) }.build())
                }
                is ServiceResult.FAILURE -> Result.failure(Data.Builder().apply { put(WORKER_CRASH_UPLOAD_ERROR, result.message) }.build())
            }
        }
    }
}
