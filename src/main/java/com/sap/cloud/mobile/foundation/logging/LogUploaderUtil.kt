package com.sap.cloud.mobile.foundation.logging

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender

import com.sap.cloud.mobile.foundation.common.About
import com.sap.cloud.mobile.foundation.common.SDKExceptions
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.networking.FileUploadProgressRequestBody
import com.sap.cloud.mobile.foundation.settings.policies.LogPolicy

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request

import org.slf4j.LoggerFactory

internal object LogUploaderUtil {

    /**
     * Builds the single file to upload from the logs.
     *
     * @param policy The LogPolicy in use.
     * @param logUploadType See [com.sap.cloud.mobile.foundation.logging.LogUploadType]
     * @return the file to upload.
     * @throws SDKExceptions.EmptyLogUploadException
     */
    suspend fun generateLogFileToUpload(
        policy: LogPolicy,
        logUploadType: LogUploadType
    ): File = withContext(Dispatchers.IO) {
        // The timestamp fills the %i slot, so each call gets its own upload file name.
        val tmpUploadLogFile = LoggingService.uploadLogFile.replace("%i", System.currentTimeMillis().toString())
        val fileToUpload = File(tmpUploadLogFile)

        if (logUploadType == LogUploadType.LAST) {
            // The target is cleared first, so the rename below does not run into an existing file.
            fileToUpload.delete()
            val cachedFailedLogs = getFailedLogs()
            if (cachedFailedLogs.isEmpty()) {
                throw SDKExceptions.EmptyLogUploadException
            } else {
                // The list is sorted oldest first, so the last entry is the newest failed log.
                File(cachedFailedLogs[cachedFailedLogs.count() - 1]).renameTo(fileToUpload)
            }
        } else {
            if (logUploadType == LogUploadType.DEFAULT) {
                // delete the old failed logs, the other upload types keep them.
                getFailedLogs().forEach {
                    File(it).delete()
                }
            }

            val loggerContext = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
            val rollingFileAppender = loggerContext.getAppender("sap_and_sdk_rolling_file_appender") as
                RollingFileAppender<ILoggingEvent>

            val activeFile = File(rollingFileAppender.file)
            // A missing or empty active log means there is nothing to send. The exception ends the
            // upload before any rollover happens.
            if (!activeFile.exists() || activeFile.length() == 0L) {
                fileToUpload.delete()
                throw SDKExceptions.EmptyLogUploadException
            }

            // Keep the max log from being dropped by the rollover
            saveMaxLogIfItExists(rollingFileAppender, policy)

            // Rollover active log
            rollingFileAppender.rollover()

            // get logs to upload
            val logFiles = renameLogs(rollingFileAppender, policy)
            // do concatenation, deleting the original files.
            doConcatenate(logFiles, fileToUpload, logUploadType)
        }
        fileToUpload
    }

    /**
     * Renames the rolled logs so they are kept as they are sent to the backend.
     * Logs older than the policy's entry expiry are neither renamed nor uploaded.
     * @return paths of all logs that need to be uploaded.
     */
    fun renameLogs(rollingFileAppender: RollingFileAppender<*>, policy: LogPolicy): List<String> {
        val rollingPolicy = rollingFileAppender.rollingPolicy as FixedWindowRollingPolicy

        val min = rollingPolicy.minIndex
        // One past maxIndex, so the file that saveMaxLogIfItExists moved out of the window is also
        // collected.
        val max = rollingPolicy.maxIndex + 1
        val pattern = rollingPolicy.fileNamePattern
        val fileListNames: MutableList<String> = ArrayList()
        val currentTimeMillis = Date().time
        val entryExpiry = if (policy.entryExpiry > 0) {
            // Turns days into a cutoff in milliseconds: 7 days gives now minus 604800000. With
            // zero or less, the cutoff is 0, so no file counts as expired.
            currentTimeMillis - policy.entryExpiry * 86400000
        } else {
            0
        }
        // The fixed window puts the oldest log at the highest index, so walking down from max
        // returns the paths oldest first, ready for concatenation.
        for (i in max downTo min) {
            val path = pattern.replace("%i", "$i")
            val fileLog = File(path)
            if (fileLog.exists() && fileLog.length() > 0 && fileLog.lastModified() > entryExpiry) {
                // The "_" suffix moves the file off the pattern names, so later rollovers cannot
                // overwrite it. A path is listed only if the rename succeeds.
                if (fileLog.renameTo(File("$path" + "_"))) {
                    fileListNames.add("$path" + "_")
                }
            }
        }
        return fileListNames
    }

    /**
     * If the log at maxIndex exists and is not expired, renames it to maxIndex + 1
     * so it is not dropped by the following rollover.
     */
    fun saveMaxLogIfItExists(rollingFileAppender: RollingFileAppender<ILoggingEvent>, policy: LogPolicy) {
        val rollingPolicy = rollingFileAppender.rollingPolicy as FixedWindowRollingPolicy
        val maxIndex = rollingPolicy.maxIndex
        val fileNamePattern = rollingPolicy.fileNamePattern
        val currentTimeMillis = Date().time
        val entryExpiry = if (policy.entryExpiry > 0) {
            currentTimeMillis - policy.entryExpiry * 86400000
        } else {
            0
        }
        val path = fileNamePattern.replace("%i", "$maxIndex")
        val logFile = File(path)
        if (logFile.exists() && logFile.length() > 0 && logFile.lastModified() > entryExpiry) {
            // maxIndex + 1 lies outside the window, so the next rollover will not delete this
            // file.
            val newlog = fileNamePattern.replace("%i", "${maxIndex + 1}")
            logFile.renameTo(File(newlog))
        }
    }

    /**
     * Concatenates logFiles into a single log file; logFile. Deletes the copied files when [deleteOrigin] is set,
     * then appends a device info line.
     */
    internal fun doConcatenate(logFiles: List<String>, logFile: File, uploadType: LogUploadType, deleteOrigin: Boolean = true) {
        FileOutputStream(logFile).use { logFileStream ->
            val cachedFailedLogs = if (uploadType == LogUploadType.MERGE) getFailedLogs() else emptyList()
            val allFilesToCopy = cachedFailedLogs + logFiles

            val dest = logFileStream.channel
            // The fold carries the write offset. Each copy adds the bytes it moved, so after a 100
            // byte file the next one starts at 100.
            allFilesToCopy.fold(0L) { startPosition, path ->
                val file = File(path)
                FileInputStream(file)
                    .use { input ->
                        startPosition + dest.transferFrom(input.channel, startPosition, input.channel.size())
                    }.also {
                        if (deleteOrigin) {
                            file.delete()
                        }
                    }
            }
            logFileStream.flush()
        }

        // Opened in append mode, so the info line comes after the concatenated content instead of
        // replacing it.
        FileOutputStream(logFile, true).use { logFileStream ->
            // write os info to logfile
            val writer = OutputStreamWriter(logFileStream, Charset.defaultCharset())
            val formatter = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
                Locale.ENGLISH
            )
            val msg = StringBuilder(220)
            msg.append('#').append(formatter.format(Date()))
            msg.append("#INFO##com.sap.cloud.mobile.foundation##")
            msg.append("Device[").append(About.getDeviceInfo().replace("#", "\\u0023")).append("] ")
            msg.append("Android[").append(About.getOsVersion().replace("#", "\\u0023")).append("] ")
            msg.append("SAP BTP SDK for Android[").append(About.getSdkVersion().replace("#", "\\u0023")).append("]")
            msg.append("#\n")
            writer.write(msg.toString())
            writer.flush()
        }
    }

    /**
     * Creates a Request to be used sending a multi part file upload using OkHttp.
     *
     * @param fileToUpload to upload
     * @param progressReporter to track the upload
     * @return Request to upload
     */
    internal fun prepareUploadRequest(fileToUpload: File, progressReporter: ((Int) -> Unit)? = null): Request {

        val settings = SettingsProvider.get()
        // addPathSegment encodes applicationId as a single segment. It appears twice in the path.
        val url = settings.backendUrl.toHttpUrl().newBuilder()
            .addPathSegments("mobileservices/application")
            .addPathSegment(settings.applicationId)
            .addPathSegments("clientlogs/v1/runtime/log/application")
            .addPathSegment(settings.applicationId)
            .build()
        val requestBuilder = Request.Builder().url(url)

        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(
                Headers.headersOf(
                    "Content-Disposition",
                    "form-data; name=\"file\"; filename=\"${fileToUpload.name}\""
                ),

                FileUploadProgressRequestBody(
                    fileToUpload,
                    "text/plain".toMediaTypeOrNull()
                ) { percentage ->
                    progressReporter?.invoke(percentage)
                }
            ).build()

        return requestBuilder
            .post(multipartBody)
            .build()
    }

    /**
     * @return List of paths to the failed logs, oldest first.
     */
    fun getFailedLogs(): List<String> {
        // listFiles returns null when the folder is missing or cannot be read. The result is then
        // an empty list.
        val logList = File(LoggingService.logFolderName).listFiles()
        return if (logList != null) {
            logList.filterTo(ArrayList()) {
                it.isFile && it.length() > 0 && it.name.matches(Regex("upload\\.[0-9]+\\.log.failed"))
            }.sortedBy { it.lastModified() }.map { it.absolutePath }
        } else {
            emptyList()
        }
    }
}
