package com.sap.cloud.mobile.foundation.usage

import android.content.Context
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer
import java.io.File
import java.util.Date
import org.json.JSONObject

/**
 * The application's usage records: events kept per target and application version in a store in
 * the application's files folder, until they are uploaded.
 */
object AppUsage {
    private const val DEFAULT_TARGET = "default"
    private const val STORE_NAME = "SAP_APPLICATION_USAGE_STORE"
    private var context: Context? = null
    private var store: AppUsageStore? = null

    /**
     * Sets the context the store lives in; without it, the application of the started SDK
     * services is used.
     */
    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getDefaultTargetId(): String = DEFAULT_TARGET

    /**
     * @throws IllegalStateException before [initialize] or the SDK start
     */
    @JvmStatic
    @Synchronized
    fun getStore(): AppUsageStore = store ?: run {
        val ctx = context ?: SDKInitializer.getServices().firstOrNull { it.isApplicationInitialized() }?.application
            ?: throw IllegalStateException("AppUsage is not initialized")
        AppUsageStore(File(ctx.filesDir, "usage"), STORE_NAME).also { store = it }
    }

    /**
     * Records an event of [type] with its [info] for [appVersion] under [target].
     */
    @JvmStatic
    @JvmOverloads
    fun event(type: String, appVersion: String, info: Map<String, String> = emptyMap(), target: String = DEFAULT_TARGET) {
        val record = JSONObject().put("type", type).put("time", Date().time)
        info.forEach { (k, v) -> record.put(k, v) }
        getStore().record(target, appVersion, record)
    }
}

/**
 * Usage records in one folder per target, one file of JSON lines per application version.
 */
class AppUsageStore internal constructor(private val folder: File, val storeName: String) {

    @Synchronized
    internal fun record(target: String, appVersion: String, record: JSONObject) {
        val file = file(target, appVersion)
        file.parentFile?.mkdirs()
        file.appendText(record.toString() + "\n")
    }

    /**
     * @return the time of the newest record, or null when there is none
     */
    @Synchronized
    fun lastSessionEndDate(): Date? =
        folder.walkTopDown().filter { it.isFile && it.length() > 0 }.maxOfOrNull { it.lastModified() }?.let { Date(it) }

    /**
     * @return the application versions that have records for [target]
     */
    @Synchronized
    fun getAppVersions(target: String, date: Date): List<String> =
        File(folder, target).listFiles { f -> f.isFile && f.length() > 0 && f.lastModified() <= date.time }
            ?.map { it.name.removeSuffix(SUFFIX) }?.sorted() ?: emptyList()

    /**
     * @return the records of [appVersion] under [target] as they are now
     */
    @Synchronized
    fun getSnapshot(target: String, date: Date?, appVersion: String): AppUsageSnapshot {
        val file = file(target, appVersion)
        val lines = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
        return AppUsageSnapshot(this, target, appVersion, lines, File(folder, "upload_${target}_$appVersion.json"))
    }

    @Synchronized
    internal fun remove(target: String, appVersion: String, count: Int) {
        val file = file(target, appVersion)
        if (!file.exists()) return
        val rest = file.readLines().filter { it.isNotBlank() }.drop(count)
        if (rest.isEmpty()) file.delete() else file.writeText(rest.joinToString("\n", postfix = "\n"))
    }

    private fun file(target: String, appVersion: String) = File(File(folder, target), appVersion + SUFFIX)

    private companion object {
        const val SUFFIX = ".jsonl"
    }
}
