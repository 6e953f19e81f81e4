package com.sap.cloud.mobile.foundation.usage

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The usage records of one target and application version at one moment, and the file they are
 * uploaded from.
 */
class AppUsageSnapshot internal constructor(
    private val store: AppUsageStore,
    private val target: String,
    private val appVersion: String,
    private val records: List<String>,
    val jsonFile: File
) {
    /**
     * @param isInnerUsage whether the records are the SDK's own usage rather than the application's
     * @return the upload JSON, or null when there are no records
     */
    fun getJson(isInnerUsage: Boolean): String? {
        if (records.isEmpty()) return null
        val array = JSONArray()
        records.forEach { array.put(JSONObject(it)) }
        return JSONObject()
            .put("target", target)
            .put("appVersion", appVersion)
            .put(if (isInnerUsage) "innerUsage" else "usage", array)
            .toString()
    }

    /**
     * Removes the records of this snapshot from the store; records added since stay.
     */
    fun removeRecords() = store.remove(target, appVersion, records.size)
}
