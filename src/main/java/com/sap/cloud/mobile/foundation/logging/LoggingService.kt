package com.sap.cloud.mobile.foundation.logging

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.encoder.LayoutWrappingEncoder
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import com.sap.cloud.mobile.foundation.R
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.toServiceResultFailure
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationState
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.MobileService
import com.sap.cloud.mobile.foundation.mobileservices.ServiceListener
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import com.sap.cloud.mobile.foundation.settings.policies.LogPolicy
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The `LoggingService` controls application logging feature leveraging [Logback]
 *  (https://logback.qos.ch/). It manages following goals:
 *
 * 1. Logging instrumentation based on the [LogPolicy] of the administrator client
 * policy.
 * 2. Providing mechanism to upload the logging content to the configured endpoint. The automatic upload
 * leverages background scheduler (`WorkManager`) so that the task will execute once its constraints are met.
 * 3. Providing mechanism to export the logging content into a single file.
 * 4. Supporting features:
 *      * Ability to control console logging.
 *      * Ability to [reset] the logging artifacts.
 *      * Ability to [autoUpload] log files.
 *      * Tailor log messages and file content layout
 *
 *
 * @constructor Constructs logging service with [autoUpload] and [autoUploadType]
 */
class LoggingService @JvmOverloads constructor(var autoUpload: Boolean = false, var autoUploadType: LogUploadType = LogUploadType.DEFAULT) : MobileService() {

    /**
     * Policy stipulating logging level, maximum number of log files and maximum size of each log file.
     * All policy data properties are defined in [LogPolicy].
     *
     * The default log level is WARN. The number of log files is kept between 2 and 20, and a maximum file
     * size of 0 is treated as 2 MB.
     */
    var policy: LogPolicy by LoggingServicePropertyDelegate(this, LogPolicy(logLevel = Level.WARN.levelStr, maxFileNumber = 2))

    /**
     * Indicates if the log entries are also logged out to the console (Android Logcat).
     */
    var logToConsole: Boolean by LoggingServicePropertyDelegate(this, false)

    /**
     * Initializes the service and applies logging [policy] and [logToConsole] setup.
     *
     * @param[application] the instance of the application.
     * @param[apiKey] the application API key.
     */
    override fun init(application: Application, apiKey: String?) {
        super.init(application, apiKey)
        // Logging is configured only after super.init, because configureLogging reads the
        // application's files directory.
        configureLogging()
    }

    /**
     * Method to handle some of the states of the mobile service lifecycle.
     *
     * On authentication, the logging content may be pushed to the configured server if [autoUpload] is set.
     * When a client policy is retrieved, its log policy is applied.
     * Other states are handled by the base [MobileService].
     *
     * @param[state] the state to be handled.
     */
    override fun onStateChange(state: ApplicationState) {
        when (state) {
            is ApplicationState.AuthenticationChange -> {
                val authenticated = state.authenticated
                // An automatic upload also waits until the settings parameters are ready, not just
                // until authentication succeeds.
                if (autoUpload && authenticated && ApplicationStates.settingsParametersReady) {
                    internalUpload(uploadType = autoUploadType, silent = true)
                }
            }
            is ApplicationState.ClientPolicyRetrieved -> {
                val newPolicy = state.policy.logPolicy
                // A client policy without a log policy leaves the current policy unchanged.
                if (newPolicy != null) {
                    policy = newPolicy
                }
            }
            else -> super.onStateChange(state)
        }
    }

    companion object {
        /**
         * "%i" is replaced with a number to build the actual file name.
         */
        const val UPLOAD_LOG_FILE_NAME = "upload.%i.log"
        const val EXPORT_LOG_FILE_NAME = "export.%i.log"
        const val SAP_ROLLING_FILE_APPENDER_NAME = "sap_and_sdk_rolling_file_appender"

        /**
         * Regex to match log file names of failed uploads, for example upload.1586911783400.log.failed.
         */
        const val UPLOAD_FAILED_LOG_FILE_REG = "upload\\.[0-9]+\\.log.failed"

        private const val SAP_LOGCAT_APPENDER_NAME = "sap_and_sdk_logcat_appender"

        private val logger = LoggerFactory.getLogger(LoggingService::class.java)

        /**
         * @return The folder of the log files written by [LoggingService], ending with a file separator.
         * @throws IllegalStateException if the SAP rolling file appender is not initialized.
         */
        internal val logFolderName: String
            get() {
                val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
                val appender = rootLogger.getAppender(SAP_ROLLING_FILE_APPENDER_NAME)
                if (appender != null) {
                    val f = (appender as RollingFileAppender<*>).file
                    // The returned folder ends with a separator, so file names can be appended
                    // directly.
                    val folderLoc = File(f).parent + File.separator
                    if (folderLoc != null) {
                        return folderLoc
                    }
                }
                throw IllegalStateException("SAP rolling file appender not initialized.")
            }

        /**
         * The upload log file format, the `%i` placeholder is to be replaced
         * to generate the target file name.
         */
        internal val uploadLogFile: String
            get() = logFolderName + UPLOAD_LOG_FILE_NAME

        /**
         * The export log file format, the `%i` placeholder is to be replaced
         * to generate the target file name.
         */
        internal val exportLogFile: String
            get() = logFolderName + EXPORT_LOG_FILE_NAME
    }

    /**
     * Resets the log service by deleting the log files and restarting the rolling file appender.
     *
     * Any scheduled log upload request is cancelled.
     */
    override fun reset() {
        // Before init there is no application to get WorkManager from, so reset does nothing.
        if (!isApplicationInitialized()) {
            return
        }
        // Queued uploads are cancelled before the files they point to are deleted below.
        WorkManager.getInstance(application).cancelAllWorkByTag("tag.log.upload.worker")
        MainScope().launch(Dispatchers.IO) {
            val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
            val appender = rootLogger.getAppender(SAP_ROLLING_FILE_APPENDER_NAME)
            if (appender != null) {
                appender as RollingFileAppender<ILoggingEvent>
                val rollingPolicy = appender.rollingPolicy as FixedWindowRollingPolicy
                val folder = File(rollingPolicy.activeFileName).parentFile
                // The appender is stopped before deleting, so no file it holds open is removed
                // while it is still writing.
                appender.stop()
                folder?.listFiles()?.forEach {
                    // Only names ending in ".log" are deleted. This covers active, rolled, upload
                    // and export files, but files ending in ".failed" are kept.
                    if (it.toString().endsWith(".log")) {
                        it.delete()
                    }
                }
                // Both policies are started again before the appender, so the appender reopens the
                // active file with working rollover.
                appender.rollingPolicy.start()
                appender.triggeringPolicy.start()
                appender.start()
            }
        }
    }

    /**
     * Uploads the logging content to the configured server endpoint.
     *
     * On success the uploaded file is deleted, on failure it is renamed with the *.failed* extension.
     *
     * @param[owner] not used by this method.
     * @param[uploadType] the type of the upload, [LogUploadType.DEFAULT] if null.
     * @param[listener] the listener for error and success scenario, the `true` Boolean on the
     * `ServiceResult` indicates the action is performed successfully.
     * @param[progressReporter] receives the upload progress.
     *
     * @see [ServiceListener]
     */
    @JvmOverloads
    fun upload(
            owner: LifecycleOwner? = null,
            uploadType: LogUploadType? = null,
            listener: ServiceListener<Boolean>? = null,
            progressReporter: ((Int) -> Unit)? = null
    ) = MainScope().launch {
        // A null upload type means LogUploadType.DEFAULT.
        val effectiveUploadType = uploadType ?: LogUploadType.DEFAULT
        var logFileForUpload: File
        try {
            // Search for existing log file for upload
            logFileForUpload = LogUploaderUtil.generateLogFileToUpload(policy, effectiveUploadType)
        } catch (e: Exception) {
            // If the upload file cannot be generated, the failure is reported on the main thread
            // and no request is sent.
            listener?.onServiceDone(e.toServiceResultFailure(application))
            return@launch
        }
        withContext(Dispatchers.IO) {
            try {
                // Progress starts at 0 and always ends at 100, whether the upload succeeds, is
                // rejected or throws.
                progressReporter?.invoke(0)
                val multipartBody = LogUploaderUtil.prepareUploadRequest(logFileForUpload, progressReporter)
                val oktHttpClient = ClientProvider.get()
                val resp = oktHttpClient.newCall(multipartBody).execute()
                resp.use {
                    if (resp.isSuccessful) {
                        // The file is deleted only after a successful response. A rejected
                        // response or an exception renames it with a ".failed" suffix instead.
                        logFileForUpload.delete()
                        progressReporter?.invoke(100)
                        // Listener callbacks are always delivered on the main thread.
                        withContext(Dispatchers.Main) {
                            listener?.onServiceDone(ServiceResult.SUCCESS(true))
                        }
                    } else {
                        // File in failed status
                        logFileForUpload.renameTo(File(logFileForUpload.absolutePath+".failed"))
                        progressReporter?.invoke(100)
                        withContext(Dispatchers.Main) {
                            listener?.onServiceDone(ServiceResult.FAILURE(resp.message))
                        }
                    }
                }
            } catch (e: Exception) {
                logFileForUpload.renameTo(File(logFileForUpload.absolutePath+".failed"))
                progressReporter?.invoke(100)
                withContext(Dispatchers.Main) {
                    listener?.onServiceDone(e.toServiceResultFailure(application))
                }
            }
        }
    }

    /**
     * Unlike upload, this only enqueues a WorkManager job, which sends the file once the network
     * constraint for "logs" is met.
     */
    private fun internalUpload(
            owner: LifecycleOwner? = null,
            uploadType: LogUploadType? = null,
            silent: Boolean = false,
            listener: ServiceListener<Boolean>? = null,
            progressReporter: ((Int) -> Unit)? = null
    ) = MainScope().launch {
        val effectiveUploadType = uploadType ?: LogUploadType.DEFAULT
        val logFileForUpload: File
        try {
            // Search for existing log file for upload
            logFileForUpload = LogUploaderUtil.generateLogFileToUpload(policy, effectiveUploadType)
        } catch (e: Exception) {
            // If the upload file cannot be generated, nothing is enqueued.
            listener?.onServiceDone(e.toServiceResultFailure(application))
            return@launch
        }
        // The upload is executed by the worker when the constraints are satisfied
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(getNetworkType("logs"))
                .build()
        // The tag is the one reset cancels by. Retries back off exponentially, starting at 30
        // seconds.
        val request = OneTimeWorkRequestBuilder<LogUploadWorker>()
                .addTag("tag.log.upload.worker")
                .setConstraints(constraints)
                .setInputData(workDataOf("input.log.upload.worker.file.name" to logFileForUpload.absolutePath,
                        "input.log.upload.worker.silent" to silent))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30_000, TimeUnit.MILLISECONDS)
                .build()
        val workManager = WorkManager.getInstance(application)
        workManager.enqueue(request)
        // Without an owner, no result or progress is reported after enqueueing. The listener is
        // then only reached if the upload file cannot be generated.
        if (owner != null) {
            workManager.getWorkInfoByIdLiveData(request.id).observe(owner, Observer {
                when {
                    it.state == WorkInfo.State.SUCCEEDED -> {
                        listener?.onServiceDone(ServiceResult.SUCCESS(true))
                    }
                    it.state in listOf(WorkInfo.State.CANCELLED, WorkInfo.State.FAILED) -> {
                        // When the worker leaves no error message, a generic localized one is
                        // reported.
                        val message = it.outputData.getString("output.log.upload.error.message") ?: application.getString(R.string.sdk_unknown_error)
                        listener?.onServiceDone(ServiceResult.FAILURE(message))
                    }
                    else -> {
                        // States that are neither finished nor failed are treated as progress,
                        // with 0 when the worker has reported none yet.
                        val progressValue = it.progress.getInt("progress.log.upload", 0)
                        progressReporter?.invoke(progressValue)
                    }
                }
            })
        }
    }

    /**
     * Keeps the number of rolled files between 2 and 20. For example, 0 gives 2, 5 stays 5 and 50
     * gives 20.
     */
    private fun maxFileCount(policy: LogPolicy): Int {
        return when {
            (policy.maxFileNumber < 2) -> 2
            (policy.maxFileNumber <= 20) -> policy.maxFileNumber
            else -> 20
        }
    }

    /**
     * The policy size is taken in megabytes, and 0 is treated as 2. For example, 0 gives "2MB" and
     * 5 gives "5MB".
     */
    private fun fileSize(policy: LogPolicy): FileSize {
        val validPolicy = if (policy.maxFileSize == 0)  policy.copy(maxFileSize = 2) else policy
        return FileSize.valueOf("${validPolicy.maxFileSize}MB")
    }

    /**
     * Configure the logging setup.
     *
     * The log files roll over by size; when the maximum number of files is reached, the oldest entries are removed
     * to make room for the new ones.
     *
     * Log files are updated continuously during application execution and remain available after the application exits
     * (unless cleared explicitly through the `reset` method).
     */
    internal fun configureLogging() {
        logger.debug("Configuring logging service, policy is $policy")
        val lc = LoggerFactory.getILoggerFactory() as LoggerContext
        val filesDir: String = application.filesDir.absolutePath + File.separator + "log"
        val rootLogger: Logger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
        // The root level is reapplied from the policy on every configure call, so a new policy's
        // level takes effect here.
        rootLogger.level = LogPolicy.getLogLevel(policy)

        // Configure SAP rolling file appender
        val sapAppender: RollingFileAppender<ILoggingEvent>
        // On a later configure call the existing appender is reused and stopped. Only its rolling
        // and triggering policies are replaced, so the name, encoder and file set on first
        // creation stay in place.
        val existingSapAppender = rootLogger.getAppender(SAP_ROLLING_FILE_APPENDER_NAME) as RollingFileAppender<ILoggingEvent>?
        if (existingSapAppender != null) {
            existingSapAppender.stop()
            sapAppender = existingSapAppender
        } else {
            sapAppender = SAPRollingFileAppender(application)
            sapAppender.name = SAP_ROLLING_FILE_APPENDER_NAME
            sapAppender.isAppend = true
            sapAppender.context = lc
            // The active file uses index 0, and rolled files use indices 1 to maxIndex of the same
            // pattern. For example, if filesDir is ".../files/log", the files are
            // ".../files/log.0.log", ".../files/log.1.log" and so on. That is why logFolderName
            // resolves to the app files directory.
            sapAppender.file = "${filesDir}.0.log"
            val encoder = LayoutWrappingEncoder<ILoggingEvent>().apply {
                layout = SAPMobileServiceFileLayout()
            }
            // Each event is flushed at once, so file contents stay current for export and upload
            // while the app runs.
            sapAppender.isImmediateFlush = true
            sapAppender.encoder = encoder
            rootLogger.addAppender(sapAppender)
        }

        // Decides what happens at each rollover. With autoUpload on, it schedules a silent upload
        // and returns false; otherwise it returns true. autoUpload is read when the rollover
        // happens, not when logging is configured.
        val rollingPolicy = SDKFixedWindowRollingPolicy {
            return@SDKFixedWindowRollingPolicy when {
                autoUpload -> {
                    internalUpload(uploadType = autoUploadType, silent = true)
                    false
                }
                else -> true
            }
        }
        rollingPolicy.setFileNamePattern("$filesDir.%i.log")
        // Rolled files start at index 1 because index 0 is the active file.
        rollingPolicy.minIndex = 1
        rollingPolicy.maxIndex = maxFileCount(policy)
        rollingPolicy.context = lc
        rollingPolicy.setParent(sapAppender)
        rollingPolicy.start()

        val triggeringPolicy = SizeBasedTriggeringPolicy<ILoggingEvent>()
        triggeringPolicy.setMaxFileSize(fileSize(policy))
        triggeringPolicy.context = lc
        triggeringPolicy.start()

        sapAppender.rollingPolicy = rollingPolicy
        sapAppender.triggeringPolicy = triggeringPolicy
        sapAppender.start()

        // Configure console appender
        val logcatAppender = rootLogger.getAppender(SAP_LOGCAT_APPENDER_NAME)
        // When console logging is on, an existing logcat appender is restarted. When it is off,
        // the appender is only stopped and stays attached, ready for a later restart.
        if (logToConsole) {
            if (logcatAppender != null) {
                logcatAppender.stop()
                logcatAppender.start()
            } else {
                val logcatAppender = LogcatAppender()
                logcatAppender.name = SAP_LOGCAT_APPENDER_NAME
                logcatAppender.context = lc
                val encoder = PatternLayoutEncoder()
                encoder.context = lc
                // Logcat already shows the time and level, so the pattern carries only the thread,
                // message and throwable.
                encoder.pattern = "[%thread] %msg{}%throwable{full}%n"
                encoder.start()
                logcatAppender.encoder = encoder
                logcatAppender.start()
                rootLogger.addAppender(logcatAppender)
            }
        } else {
            if (logcatAppender != null) {
                logcatAppender.stop()
            }
        }
    }

    /**
     * Export the non-empty log files into a single export file in the log folder.
     *
     * @param[listener] receives the exported [File] on success.
     */
    fun export(listener: ServiceListener<File>) = MainScope().launch {
        // The "%i" placeholder becomes the current time in milliseconds, for example
        // "export.1700000000000.log" in the log folder. If the rolling appender was never set up,
        // logFolderName throws here, and the listener gets the failure.
        val exportLogFile: File
        try {
        exportLogFile = File(Companion.exportLogFile.replace("%i", "${System.currentTimeMillis()}"))
        withContext(Dispatchers.IO) {
            val logger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
            // This cast fails if the rolling appender is absent, for example if export runs before
            // init.
            val appender = logger.getAppender(SAP_ROLLING_FILE_APPENDER_NAME) as RollingFileAppender<ILoggingEvent>
            val policy = (appender.rollingPolicy as FixedWindowRollingPolicy)
            val counter = policy.maxIndex
            val namePattern = policy.fileNamePattern
            val files = mutableListOf<String>()
            // The range is inclusive and starts at 0, so the active file is exported along with
            // rolled files 1 to maxIndex. Empty or missing files are skipped.
            for (i in 0..counter) {
                val fileName = namePattern.replace("%i", "$i")
                val file = File(fileName)
                if (file.exists() && file.length() > 0) {
                    files.add(fileName)
                }
            }
            LogUploaderUtil.doConcatenate(files, exportLogFile, LogUploadType.DEFAULT, false)
        }
        } catch (e: Exception) {
            listener.onServiceDone(e.toServiceResultFailure(if (isApplicationInitialized()) application else null))
            return@launch
        }
        listener.onServiceDone(ServiceResult.SUCCESS(exportLogFile))
    }
}
