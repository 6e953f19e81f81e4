/*
 * Sets up logback's root logger to write rolling log files under the app's files folder, and to
 * Logcat when configured, and uploads those files to the client log endpoint. initialize must run
 * first, because it stores the folder and configuration that uploadLog reads; without it uploadLog
 * reports an error. An upload copies the unexpired log files, oldest first, into one temporary
 * file and posts it as a multipart form. It reports progress, success or failure to the registered
 * listeners on the main thread. sTaskRunning blocks a second upload, and sUploadCall lets
 * cancelUploadLog cancel the call in flight.
 */
package com.sap.cloud.mobile.foundation.logging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.networking.FileUploadProgressRequestBody;
import com.sap.cloud.mobile.foundation.networking.HttpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.LoggerFactory;

/**
 * Logging on logback: the root logger writes to rolling log files in the application's files
 * folder (and to Logcat when asked), and {@link #uploadLog(OkHttpClient, SettingsParameters)} sends
 * the entries that are not expired to the server's client log endpoint
 * ({@code {backend}/mobileservices/application/{appId}/clientlogs/v1/runtime/log/application/{appId}}).
 */
public final class Logging {

    /**
     * Told how an upload gets on, on the main thread.
     */
    public interface UploadListener {
        void onSuccess();

        void onProgress(int percentUploaded);

        /**
         * Gets the HttpException for a non-success reply, and otherwise the exception that ended
         * the upload, such as an IOException after cancellation or when there is nothing to send.
         */
        void onError(Throwable error);
    }

    /**
     * The logging settings; made by {@link ConfigurationBuilder}.
     */
    public static final class Configuration {
        private final Level mInitialLevel;
        private final boolean mLogToConsole;
        /**
         * Days, compared in collect with file modification times, not with the times of single
         * entries.
         */
        private final int mLogExpiration;
        private final FileSize mLogFileSize;
        /**
         * Counts the active file as well, so the rolling window keeps count minus 1 archives.
         */
        private final int mLogFileCount;

        private Configuration(ConfigurationBuilder builder) {
            mInitialLevel = builder.mInitialLevel;
            mLogToConsole = builder.mLogToConsole;
            mLogExpiration = builder.mLogExpiration;
            mLogFileSize = builder.mLogFileSize;
            mLogFileCount = builder.mLogFileCount;
        }
    }

    /**
     * Builds a {@link Configuration}: level WARN, no console, entries kept 7 days, two files of 1 MB.
     */
    public static final class ConfigurationBuilder {
        private Level mInitialLevel = Level.WARN;
        private boolean mLogToConsole = false;
        private int mLogExpiration = 7;
        private FileSize mLogFileSize = FileSize.valueOf("1MB");
        private int mLogFileCount = 2;

        public ConfigurationBuilder initialLevel(@NonNull Level level) {
            mInitialLevel = level;
            return this;
        }

        public ConfigurationBuilder logToConsole(boolean logToConsole) {
            mLogToConsole = logToConsole;
            return this;
        }

        /**
         * @param days how long entries are uploaded; 0 or less for no limit
         */
        public ConfigurationBuilder logExpiration(int days) {
            mLogExpiration = days;
            return this;
        }

        /**
         * @param size the size of one log file, e.g. "5MB"
         */
        public ConfigurationBuilder logFileSize(@NonNull String size) {
            // logback's FileSize.valueOf throws IllegalArgumentException for text it cannot parse.
            mLogFileSize = FileSize.valueOf(size);
            return this;
        }

        /**
         * @param count the number of log files, at least 1
         */
        public ConfigurationBuilder logFileCount(int count) {
            // Values below 1 are raised to 1, so 0 or -3 both become 1.
            mLogFileCount = Math.max(1, count);
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }

    private static final org.slf4j.Logger sLogger = LoggerFactory.getLogger(Logging.class);
    private static final String FILE_APPENDER = "legacy_rolling_file_appender";
    private static final String CONSOLE_APPENDER = "legacy_logcat_appender";
    private static final String LOG_FOLDER = "sap_logs";
    /**
     * 86,400,000 ms. It is a long so that expirationDays * DAY_MILLIS cannot overflow int: 30 days
     * is 2,592,000,000, which is above the int maximum.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while a main-thread task
     * loops over them.
     */
    private static final List<UploadListener> sListeners = new CopyOnWriteArrayList<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static File sLogFolder;
    private static Configuration sConfiguration;
    /**
     * Written by the upload thread and read by cancelUploadLog on another thread, so it must be
     * volatile.
     */
    private static volatile Call sUploadCall;
    /**
     * Read by isTaskRunning without the class lock, so it must be volatile.
     */
    private static volatile boolean sTaskRunning;

    private Logging() {
    }

    /**
     * @return the root logger
     */
    public static Logger getRootLogger() {
        // The cast works only when logback is the SLF4J binding. Level and appenders are set
        // through logback's type.
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    /**
     * Sets up the root logger with {@code configuration}, replacing an earlier set-up.
     */
    public static synchronized void initialize(@NonNull Context context, @NonNull Configuration configuration) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = getRootLogger();
        sConfiguration = configuration;
        sLogFolder = new File(context.getFilesDir(), LOG_FOLDER);
        if (!sLogFolder.exists() && !sLogFolder.mkdirs()) {
            sLogger.warn("Cannot create the log folder");
        }
        root.setLevel(configuration.mInitialLevel);

        // The old appender is stopped so that its handle on log.0.log is closed before the new
        // appender opens the same file. A repeated initialize then leaves one writer.
        Appender<ILoggingEvent> oldAppender = root.getAppender(FILE_APPENDER);
        root.detachAppender(FILE_APPENDER);
        if (oldAppender != null) {
            oldAppender.stop();
        }
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setName(FILE_APPENDER);
        appender.setContext(lc);
        appender.setAppend(true);
        // The active file is always log.0.log. When the size trigger fires, the rolling policy
        // moves it to log.1.log and shifts older archives one index up.
        appender.setFile(new File(sLogFolder, "log.0.log").getAbsolutePath());
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setLayout(new SAPMobileServiceFileLayout());
        encoder.setContext(lc);
        encoder.start();
        appender.setEncoder(encoder);
        FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
        rolling.setFileNamePattern(new File(sLogFolder, "log.%i.log").getAbsolutePath());
        rolling.setMinIndex(1);
        // With count 2 the only archive is log.1.log. With count 1 the maximum index stays 1,
        // because the window needs one index, so one archive is still kept.
        rolling.setMaxIndex(Math.max(1, configuration.mLogFileCount - 1));
        rolling.setContext(lc);
        // The policy reads the active file name from its parent when it renames files on rollover.
        rolling.setParent(appender);
        rolling.start();
        SizeBasedTriggeringPolicy<ILoggingEvent> trigger = new SizeBasedTriggeringPolicy<>();
        trigger.setMaxFileSize(configuration.mLogFileSize);
        trigger.setContext(lc);
        trigger.start();
        appender.setRollingPolicy(rolling);
        appender.setTriggeringPolicy(trigger);
        appender.start();
        root.addAppender(appender);

        // Detached every time, so a later initialize with console output off removes the Logcat
        // appender an earlier call added.
        root.detachAppender(CONSOLE_APPENDER);
        if (configuration.mLogToConsole) {
            PatternLayoutEncoder pattern = new PatternLayoutEncoder();
            pattern.setContext(lc);
            pattern.setPattern("[%thread] %msg%n");
            pattern.start();
            LogcatAppender logcat = new LogcatAppender();
            logcat.setName(CONSOLE_APPENDER);
            logcat.setContext(lc);
            logcat.setEncoder(pattern);
            logcat.start();
            root.addAppender(logcat);
        }
    }

    public static void addLogUploadListener(@NonNull UploadListener listener) {
        sListeners.add(listener);
    }

    public static void removeLogUploadListener(@NonNull UploadListener listener) {
        sListeners.remove(listener);
    }

    /**
     * @return whether an upload is running
     */
    public static boolean isTaskRunning() {
        return sTaskRunning;
    }

    /**
     * Cancels a running upload; its listeners get an error.
     */
    public static void cancelUploadLog() {
        // Read once into a local, so the upload thread setting the field to null between the check
        // and cancel() cannot cause a NullPointerException. Before the call exists, for example
        // while files are being collected, nothing is cancelled.
        Call call = sUploadCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Deletes all log files and empties the one being written.
     */
    public static synchronized void deleteAllLogFiles() {
        File[] files = sLogFolder == null ? null : sLogFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // log.0.log is emptied instead of deleted because the file appender keeps writing to
            // that path. Every other file in the folder is deleted, including any leftover upload
            // file.
            if (file.getName().equals("log.0.log")) {
                try {
                    new FileOutputStream(file).close();
                } catch (IOException e) {
                    sLogger.debug("Cannot empty log file {}", file.getName());
                }
            } else if (!file.delete()) {
                sLogger.debug("Cannot delete log file {}", file.getName());
            }
        }
    }

    /**
     * Uploads the log entries that are not expired, on a worker thread. Does nothing while an
     * upload is running.
     *
     * @param client   the client to send with
     * @param settings the server and application
     */
    public static synchronized void uploadLog(@NonNull OkHttpClient client, @NonNull SettingsParameters settings) {
        // The flag is tested and set under the class lock, so two calls cannot both start a
        // thread. done clears it on the worker thread.
        if (sTaskRunning) {
            return;
        }
        if (sLogFolder == null) {
            notifyError(new IllegalStateException("Logging is not initialized."));
            return;
        }
        sTaskRunning = true;
        File folder = sLogFolder;
        // Read under the lock before the thread starts, so a later initialize does not change an
        // upload already under way.
        int expiration = sConfiguration.mLogExpiration;
        new Thread(() -> {
            // The upload name does not match collect's log.N.log filter, so an upload file is
            // never copied into itself. It is removed in finally.
            File upload = new File(folder, "upload." + System.currentTimeMillis() + ".txt");
            try {
                if (!collect(folder, upload, expiration)) {
                    // An empty result counts as a failure: listeners get onError with this
                    // IOException.
                    throw new IOException("There are no log entries to upload.");
                }
                HttpUrl url = HttpUrl.get(settings.getBackendUrl()).newBuilder()
                        .addPathSegments("mobileservices/application")
                        .addPathSegment(settings.getApplicationId())
                        .addPathSegments("clientlogs/v1/runtime/log/application")
                        .addPathSegment(settings.getApplicationId())
                        .build();
                // Each percent is posted to the main thread for every listener. The callback is a
                // Kotlin function, so it returns Unit.INSTANCE.
                RequestBody file = new FileUploadProgressRequestBody(upload, MediaType.parse("text/plain"), percent -> {
                    sMainHandler.post(() -> {
                        for (UploadListener listener : sListeners) {
                            listener.onProgress(percent);
                        }
                    });
                    return kotlin.Unit.INSTANCE;
                });
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + upload.getName() + "\""), file)
                        .build();
                // Stored before execute so that cancelUploadLog can reach it. OkHttp then makes
                // execute throw an IOException, which ends in onError.
                sUploadCall = client.newCall(new Request.Builder().url(url).post(body).build());
                try (Response response = sUploadCall.execute()) {
                    if (!response.isSuccessful()) {
                        // The HttpException is wrapped so it takes the IOException path. The catch
                        // unwraps it, so listeners receive the HttpException itself.
                        throw new IOException(new HttpException(response));
                    }
                }
                sLogger.debug("Logs uploaded");
                done(null);
            } catch (Exception e) {
                sLogger.warn("Log upload failed: {}", e.getMessage());
                done(e.getCause() instanceof HttpException ? e.getCause() : e);
            } finally {
                sUploadCall = null;
                // The temporary file is removed whether the upload succeeded or failed.
                if (upload.exists() && !upload.delete()) {
                    sLogger.debug("Cannot delete the upload file");
                }
            }
        }, "log-upload").start();
    }

    /**
     * Writes the entries of the log files not older than {@code expirationDays}, oldest file first,
     * into {@code target}.
     *
     * @return whether anything was written
     */
    private static boolean collect(File folder, File target, int expirationDays) throws IOException {
        // With 7 days and current time T, files last modified before T − 604,800,000 ms are
        // skipped. With 0 or less the bound is 0, so every non-empty file qualifies.
        long oldest = expirationDays > 0 ? System.currentTimeMillis() - expirationDays * DAY_MILLIS : 0;
        List<File> logs = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.matches("log\\.[0-9]+\\.log"));
        if (files != null) {
            for (File file : files) {
                // A file is kept or dropped as a whole, so a recently written file is sent in
                // full, older entries in it included.
                if (file.length() > 0 && file.lastModified() >= oldest) {
                    logs.add(file);
                }
            }
        }
        // Higher indexes are older files.
        logs.sort((a, b) -> Integer.compare(index(b), index(a)));
        boolean written = false;
        // Opening target creates or truncates it, so the file exists even when false is returned;
        // uploadLog's finally removes it.
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (File log : logs) {
                try (InputStream in = new FileInputStream(log)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        // Becomes true only when some byte is copied, so files that were emptied
                        // after the length check still give false.
                        written = true;
                    }
                }
            }
        }
        return written;
    }

    private static int index(File file) {
        String name = file.getName();
        // Cuts the leading "log." and the trailing ".log", 4 characters each, so "log.12.log"
        // gives 12. Only names that passed the digit filter reach this point.
        return Integer.parseInt(name.substring(4, name.length() - 4));
    }

    private static void done(Throwable error) {
        // Cleared before listeners are told, so a listener callback may start the next upload.
        sTaskRunning = false;
        if (error == null) {
            sMainHandler.post(() -> {
                for (UploadListener listener : sListeners) {
                    listener.onSuccess();
                }
            });
        } else {
            notifyError(error);
        }
    }

    private static void notifyError(Throwable error) {
        // The list is read when the posted task runs on the main thread, so a listener added after
        // the post is told as well.
        sMainHandler.post(() -> {
            for (UploadListener listener : sListeners) {
                listener.onError(error);
            }
        });
    }
}
