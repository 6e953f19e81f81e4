/*
 * Configures file logging from a persisted LogSettings row and starts uploads of the log files.
 * The constructor reads the row on the disk executor and sets up logging if the row is enabled.
 * updateLogSettings applies new settings on the calling thread, then stores them on the disk
 * executor. uploadLogsIfAppropriate rereads the row before each upload. The level string is kept
 * in a static field shared by every instance.
 */
package com.sap.content2go.logging;

import android.content.Context;

import ch.qos.logback.classic.Level;

import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.logging.Logging;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.AppDatabase;
import com.sap.content2go.model.daos.LogSettingsDao;
import com.sap.content2go.model.entities.LogSettings;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogModel {

    private static final Logger sLogger = LoggerFactory.getLogger(LogModel.class);

    private LogSettingsDao mDao;
    private LogUploader mLogUploader;

    /**
     * Null until an enabled stored row is loaded or updateLogSettings runs; getServerLogLevel
     * returns it as is.
     */
    private static String sServerLogLevel;

    public LogModel(Context context) {
        mDao = AppDatabase.getDatabase(context).logSettingsModel();
        mLogUploader = new LogUploader();

        // Logging is configured only when this disk task runs, after the constructor has returned;
        // a missing or disabled row leaves logging as it is.
        AppExecutors.doOnDiskThread(() -> {
            LogSettings logSettings = mDao.getLogSettings();
            // if no LogSettings entity yet, we cannot configure logging
            if(logSettings != null) {
                if(logSettings.isEnabled()) {
                    sServerLogLevel = logSettings.getLevel();
                    int expiration = logSettings.getExpiration();
                    int fileSize = logSettings.getFileSize();
                    int fileCount = logSettings.getFileCount();
                    initializeLoggingForUpload(context, getLevelFromString(sServerLogLevel), expiration, fileSize, fileCount);
                }
            }
        });
    }

    public void reset() {
        // The stored row is not changed, so an enabled row still lets uploadLogsIfAppropriate
        // upload later.
        AppExecutors.doOnDiskThread(this::disableLogging);
    }

    public void updateLogSettings(Context context, boolean enabled, String level, int expiration, int fileSize, int fileCount) {
        sLogger.debug("Updating log settings");

        // protect against bad data by bounding the file count and size
        int boundedFileCount = LogSettings.boundedFileCount(fileCount);
        int boundedFileSize = LogSettings.boundedFileSize(fileSize);

        // update static log config
        sServerLogLevel = level;

        // actually configure logging
        if(enabled) {
            // The bounded size and count are applied, but the level and expiration pass through
            // unchanged; an unknown level falls back to Level.ALL.
            initializeLoggingForUpload(context, getLevelFromString(level), expiration, boundedFileSize, boundedFileCount);
        } else {
            disableLogging();
        }

        AppExecutors.doOnDiskThread(() -> {
            LogSettings logSettings = new LogSettings(enabled, level, expiration, boundedFileSize, boundedFileCount);
            // The stored row holds the same bounded values that were just applied, so the
            // constructor on a later start reproduces this configuration.
            mDao.setLogSettings(logSettings);
        });
    }

    public void uploadLogsIfAppropriate(OkHttpClient client, SettingsParameters settingsParameters) {
        AppExecutors.doOnDiskThread(() -> {
            LogSettings logSettings = mDao.getLogSettings();
            if((logSettings != null) && logSettings.isEnabled()) {
                mLogUploader.uploadLog(client, settingsParameters);
            } else {
                // A missing row counts as disabled: nothing is uploaded, logging is turned off and
                // existing log files are deleted.
                disableLogging();
            }
        });
    }

    public String getServerLogLevel() {
        return sServerLogLevel;
    }

    private void disableLogging() {
        sLogger.debug("Disabling logging");

        // The root level goes OFF first so no new records are written, then any running upload is
        // cancelled before all log files are removed.
        Logging.getRootLogger().setLevel(Level.OFF);

        if(Logging.isTaskRunning()) {
            Logging.cancelUploadLog();
        }

        Logging.deleteAllLogFiles();
    }

    private void initializeDebugLogging(Context context) {
        Logging.initialize(context, new Logging.ConfigurationBuilder()
                .initialLevel(Level.ALL)
                .logToConsole(true)
                .build());

        sLogger.debug("Initialized debug logging");
    }

    private void initializeLoggingForUpload(Context context, Level logLevel, int expiration, int fileSize, int fileCount) {
        Logging.initialize(context, new Logging.ConfigurationBuilder()
                .initialLevel(logLevel)
                .logToConsole(false)
                .logExpiration(expiration)
                .logFileSize(fileSize + "MB")
                .logFileCount(fileCount)
                .build());

        sLogger.debug("Initialized production logging");
    }

    private Level getLevelFromString(String logLevel) {
        // "PATH" maps to TRACE, "FATAL" and "ERROR" both map to ERROR, and "NONE" turns logging
        // off. Any other string, such as lowercase "debug", gives ALL.
        switch (logLevel) {
            case "PATH":
                return Level.TRACE;
            case "DEBUG":
                return Level.DEBUG;
            case "INFO":
                return Level.INFO;
            case "WARN":
                return Level.WARN;
            case "FATAL":
            case "ERROR":
                return Level.ERROR;
            case "NONE":
                return Level.OFF;
            default:
                return Level.ALL;
        }
    }
}
