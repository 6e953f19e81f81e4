/*
 * Registers itself as the Logging library's upload listener at construction and replays a parked
 * request from onSuccess or onError. Only one request is parked, so a newer one overwrites an
 * older one.
 */
package com.sap.content2go.logging;

import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.logging.Logging;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Uploads the device log to the server. If an upload is already running, the request is kept
// and started once the running upload finishes.
public class LogUploader implements Logging.UploadListener {
    private static final Logger sLogger = LoggerFactory.getLogger(LogUploader.class);

    private OkHttpClient mPendingClient = null;
    private SettingsParameters mPendingSettings = null;

    public LogUploader() {
        Logging.addLogUploadListener(this);
    }

    @SuppressWarnings("WeakerAccess")
    public void removeListener() {
        Logging.removeLogUploadListener(this);
    }

    public void uploadLog(OkHttpClient client, SettingsParameters settings) {
        if(Logging.isTaskRunning()) {
            sLogger.info("Enqueueing log upload because a log upload is already in progress");
            // Client and settings are always set and cleared together; a second call during the
            // same upload replaces the first.
            mPendingClient = client;
            mPendingSettings = settings;
        } else {
            sLogger.info("Log upload starting");
            mPendingClient = null;
            mPendingSettings = null;
            Logging.uploadLog(client, settings);
        }
    }

    private void uploadPendingLog() {
        if((mPendingClient != null) && (mPendingSettings != null)) {
            // Goes back through uploadLog, so if another upload is already running the request is
            // parked again instead of started.
            uploadLog(mPendingClient, mPendingSettings);
        } else {
            mPendingClient = null;
            mPendingSettings = null;
        }
    }


    @Override
    public void onSuccess() {
        sLogger.info("Log upload complete");
        uploadPendingLog();
    }

    @Override
    public void onProgress(int bytesProcessed) {
        sLogger.info("Log upload " + bytesProcessed + "% complete");
    }

    @Override
    public void onError(Throwable error) {
        sLogger.error("Failed to upload logs!");
        uploadPendingLog();
    }
}
