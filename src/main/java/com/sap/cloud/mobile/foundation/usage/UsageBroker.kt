package com.sap.cloud.mobile.foundation.usage

import android.content.Context

/**
 * Keeps the time of the last successful usage upload.
 */
object UsageBroker {
    private const val PREFS = "sap_usage_broker"
    private const val KEY_LAST_UPLOAD = "last.upload"

    @JvmStatic
    fun uploadedSuccessfully(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_UPLOAD, System.currentTimeMillis()).apply()
    }

    /**
     * @return the time of the last successful upload, 0 if none
     */
    @JvmStatic
    fun lastUpload(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_UPLOAD, 0L)
}
