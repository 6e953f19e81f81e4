/*
 * Builds the usage upload URL and writes upload JSON to files. UploadParam bundles the client,
 * URL, target and the stores, dates and app versions that one upload run works through.
 */
package com.sap.cloud.mobile.foundation.usage

import com.sap.cloud.mobile.foundation.common.SettingsParameters
import java.io.File
import java.util.Date
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Where and how usage records are uploaded:
 * `POST {backend}/mobileservices/application/{appId}/usage/v1/runtime/application/{appId}`.
 */
object AppUsageUploader {

    @JvmStatic
    fun getURL(settings: SettingsParameters): String = settings.backendUrl.toHttpUrl().newBuilder()
        .addPathSegments("mobileservices/application")
        .addPathSegment(settings.applicationId)
        .addPathSegments("usage/v1/runtime/application")
        .addPathSegment(settings.applicationId)
        .build().toString()

    /**
     * Writes [json] to [file], replacing what it held.
     */
    @JvmStatic
    fun writeJson(file: File, json: String) {
        // Missing parent folders are created first, so writeText does not fail on a new upload
        // file.
        file.parentFile?.mkdirs()
        file.writeText(json)
    }

    /**
     * What one upload run sends, and with which client.
     */
    class UploadParam {
        var isSilent = false
        /**
         * The lateinit fields throw if they are read before they are set, so a run must fill
         * client, url, target and currentStore first.
         */
        lateinit var client: OkHttpClient
        lateinit var url: String
        lateinit var target: String
        lateinit var currentStore: AppUsageStore
        var currentStoreDate: Date? = null
        var currentStoreAppVersions: List<String> = listOf()
        var unattributedStore: AppUsageStore? = null
        var unattributedStoreDate: Date? = null
        var unattributedStoreAppVersions: List<String> = listOf()
    }
}
