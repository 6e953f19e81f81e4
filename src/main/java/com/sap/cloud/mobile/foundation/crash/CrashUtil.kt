/*
 * Captures crashes as JSON files in the app's private storage and later uploads all of them in one
 * report. save builds a CrashLog from the failing thread and throwable and writes its Gson JSON to
 * a randomly named file in the crash directory. upload runs on the IO dispatcher: getCrashReport
 * parses every file in that directory, adds app and device info under a random report id, and the
 * JSON is posted to the address from url(). Both url() and AppInfo read SettingsProvider, so
 * settings must be set before an upload.
 */
package com.sap.cloud.mobile.foundation.crash

import android.content.Context
import android.net.ConnectivityManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.gson.Gson
import com.sap.cloud.mobile.foundation.common.AbstractAppInfo
import com.sap.cloud.mobile.foundation.common.AbstractDeviceInfo
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKUtils
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import java.io.File
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object CrashUtil {
    private const val MOBILE_SERVICES_CLIENT_DATA = "mobileservices/clientdata/v1/runtime/crashlog"

    /**
     * Drops one trailing slash from the backend URL so the join doesn't give a double slash; a
     * backend of "x/" or "x" both yield "x/mobileservices/clientdata/v1/runtime/crashlog".
     */
    internal fun url(): String {
        val parameters = SettingsProvider.get()
        val path = if (parameters.backendUrl.endsWith("/")) {
            parameters.backendUrl.dropLast(1)
        } else {
            parameters.backendUrl
        }

        return "$path/$MOBILE_SERVICES_CLIENT_DATA"
    }

    /**
     * Only 201 Created counts as success, carrying the number of logs sent; 400, 403 and every
     * other status map to a FAILURE message.
     */
    suspend fun upload(appContext: Context, isOnlineOData: Boolean): ServiceResult<Int> = withContext(Dispatchers.IO) {
        // The report is built inside the try, so errors reading or parsing crash files become a
        // FAILURE result instead of reaching the caller.
        try {
            val crashReport = getCrashReport(appContext, isOnlineOData)
            val request = Request.Builder()
                .url(url())
                .post(crashReport.toString().toRequestBody(CONTENT_TYPE_APP_JSON.toMediaTypeOrNull()))
                .build()

            var returnResult: ServiceResult<Int>
            // use closes the response after the status is mapped, and every branch of the when
            // assigns returnResult, so it is set before the return below.
            SDKUtils.newSilentCall(ClientProvider.getWithApiKeyHeader(), request).execute().use { response ->
                returnResult = when (response.code) {
                    // Three crash files on disk give SUCCESS(3); an empty directory still posts a
                    // report and gives SUCCESS(0) on 201.
                    HttpURLConnection.HTTP_CREATED -> ServiceResult.SUCCESS(crashReport.crashLogs.size)
                    HttpURLConnection.HTTP_BAD_REQUEST -> ServiceResult.FAILURE("Upload failed due to malformed payload.")
                    HttpURLConnection.HTTP_FORBIDDEN -> ServiceResult.FAILURE("Client data upload is not enabled for the given application.")
                    else -> ServiceResult.FAILURE("Upload error: ${SDKUtils.errorMessage(response)}")
                }
            }
            return@withContext returnResult
        } catch (e: Exception) {
            return@withContext ServiceResult.FAILURE("Upload error: ${e.message}")
        }
    }

    internal fun getCrashReport(appContext: Context, isOnlineOData: Boolean): CrashReport {
        val appInfo = AppInfo()
        val deviceInfo = DeviceInfo(appContext, isOnlineOData)
        val crashLogs = mutableListOf<CrashLog>()
        val crashFileDirectory = File(appContext.filesDir, CRASH_FILE_DIRECTORY)
        // listFiles returns null when the directory doesn't exist yet, which leaves crashLogs
        // empty; a file that isn't valid JSON throws out of here, and upload turns that into
        // FAILURE.
        val crashFiles = crashFileDirectory.listFiles()
        crashFiles?.forEach {
            val json = it.readText()
            val gson = Gson()
            val crashLog = gson.fromJson<CrashLog>(json, CrashLog::class.java)
            crashLogs.add(crashLog)
        }

        // A fresh id per call, so uploading the same files twice sends two different report ids.
        val report = UUID.randomUUID().toString()
        return CrashReport(report, appInfo, deviceInfo, crashLogs)
    }

    /**
     * All three fields are fixed in init, at crash time, and Gson serializes these private fields
     * into the saved file.
     */
    class CrashLog(appContext: Context, thread: Thread, throwable: Throwable) {
        private val timestamp: String
        private val networkConnection: String
        private val dump: String

        init {
            // The literal Z is only correct because the next line sets the formatter to UTC;
            // otherwise local time would be labelled as UTC.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            timestamp = dateFormat.format(Date())

            // No active network gives an empty string instead of a type name.
            networkConnection = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.typeName ?: ""

            val sb = StringBuilder()
            val newline = System.lineSeparator()
            sb.append("=== stack trace ===$newline")
            sb.append("$throwable$newline")
            throwable.stackTrace.forEach {
                sb.append("  at $it$newline")
            }
            // With no cause, a placeholder is printed, so the Caused by section is always present,
            // though its frames are then this init's own stack.
            val cause: Throwable = throwable.cause ?: RuntimeException("Unknown Exception")
            sb.append("  Caused by: $cause$newline")
            cause.stackTrace.forEach {
                sb.append("    at $it$newline")
            }
            sb.append(newline)
            sb.append("=== thread info ===$newline")
            // Stacks of all other threads that have at least one frame
            val threads = Thread.getAllStackTraces()
            // The crashing thread is skipped since its trace is written above; the !! below relies
            // on the size check, which is false for a null list.
            threads.keys.forEach { t ->
                val tList: Array<StackTraceElement>? = threads[t]
                if (t != thread && (tList?.size ?: 0) > 0) {
                    sb.append("Thread ${t.name}:$newline")
                    tList!!.forEach {
                        sb.append("  $it$newline")
                    }
                    sb.append(newline)
                }
            }
            dump = sb.toString()
        }

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    class CrashReport(
        val report: String,
        val appInfo: AppInfo,
        val deviceInfo: DeviceInfo,
        val crashLogs: List<CrashLog>
    ) {
        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * application and appVersion are inherited properties filled from settings, with a missing
     * version sent as "0".
     */
    class AppInfo : AbstractAppInfo() {
        val buildVersion = 1
        val sdkProduct = "Android"
        val sdkVersion = "5.1.2"

        init {
            val parameters = SettingsProvider.get()
            application = parameters.applicationId
            appVersion = parameters.applicationVersion ?: "0"
        }

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    class DeviceInfo(context: Context, isOnline: Boolean) : AbstractDeviceInfo() {
        /**
         * Records whether the caller uses online or offline OData; screen size comes from the
         * default display, in pixels.
         */
        val platformArchitecture = if (isOnline) "online" else "offline"
        val locale = context.resources.configuration.locale.toString()
        val screenWidth: Int
        val screenHeight: Int

        init {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            val display = wm.defaultDisplay
            display.getMetrics(metrics)
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
        }

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * One file per crash under a random UUID name, so repeated crashes never overwrite each other;
     * mkdirs creates the directory the first time.
     */
    fun save(appContext: Context, thread: Thread, throwable: Throwable) {
        val crashLog = CrashLog(appContext, thread, throwable)
        val dir = File(appContext.filesDir, CRASH_FILE_DIRECTORY)
        dir.mkdirs()
        val fileName = UUID.randomUUID().toString() + CRASH_FILE_EXTENSION
        val crashFile = File(dir, fileName)
        crashFile.writeText(crashLog.toString())
    }

    /**
     * Shared by save and getCrashReport, which reads every file in this directory regardless of
     * extension.
     */
    const val CRASH_FILE_DIRECTORY = "crashes"
    private const val CRASH_FILE_EXTENSION = ".crash"
    private const val CONTENT_TYPE_APP_JSON = "application/json"
}
