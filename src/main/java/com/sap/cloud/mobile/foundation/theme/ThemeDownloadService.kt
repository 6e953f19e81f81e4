package com.sap.cloud.mobile.foundation.theme

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager
import com.sap.cloud.mobile.foundation.R
import com.sap.cloud.mobile.foundation.clientresources.ClientResourceDownloadWorker
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKExceptions
import com.sap.cloud.mobile.foundation.common.SDKUtils
import com.sap.cloud.mobile.foundation.common.SettingsParameters
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.common.toServiceResultFailure
import com.sap.cloud.mobile.foundation.mobileservices.MobileService
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import com.sap.cloud.mobile.foundation.model.AppConfig
import com.sap.cloud.mobile.foundation.networking.APIKeyInterceptor
import com.sap.cloud.mobile.foundation.networking.AppHeadersInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * The service class to download theme files from the SAP Mobile Services theme service.
 *
 * This class handles the download of theme files (theme.json and `CompanyLogo-light` (`dark`).jpg)
 * and the CompanyLogo (Branding Image) from the SAP Mobile Services Theming service.
 *
 */

internal class ThemeDownloadService(private val context: Context) : MobileService() {
    companion object {
        private const val basePath = "/mobileservices/theming/v1/runtime"
        private const val paths = "/themes/current"
        private const val ERROR_THEME_DOWNLOAD_MSG = "Failed to retrieve theme file:"
        private const val DELTA_TOKEN = "delta-token"
    }

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val LIGHT_LOGO = "CompanyLogo-light.jpg"
    private val DARK_LOGO = "CompanyLogo-dark.jpg"
    private val THEME_FILE = "theme.json"

    /**
     * Resets this service, deleting the downloaded theme files and the stored delta token.
     */
    override fun reset() {
        super.reset()

        deleteThemeFile()
        deleteLightLogo()
        deleteDarkLogo()
        sharedPreferences.edit().remove(DELTA_TOKEN).apply()
    }

    /**
     * Deletes the theme file, if one exists.
     */
    private fun deleteThemeFile() {
        val themeFile = File(context.filesDir, THEME_FILE)
        if (themeFile.exists()) {
            themeFile.delete()
        }
    }

    /**
     * Deletes the light logo image, if one exists.
     */
    private fun deleteLightLogo() {
        val lightLogoFile = File(context.filesDir, LIGHT_LOGO)

        if (lightLogoFile.exists()) {
            lightLogoFile.delete()
        }
    }

    /**
     * Deletes the dark logo image, if one exists.
     */
    private fun deleteDarkLogo() {
        val darkLogoFile = File(context.filesDir, DARK_LOGO)
        if (darkLogoFile.exists()) {
            darkLogoFile.delete()
        }
    }

    /**
     * Returns a current theme file.
     * Null if there is not a theme file
     */
    fun getThemeFile(): File? {
        val themeFile = File(context.filesDir, THEME_FILE)
        return if (themeFile.exists()) themeFile else null
    }

    /**
     * Returns a current light logo image file.
     * Null if there is not a light logo image
     */
    fun getLightLogo(): File? {
        val lightLogoFile = File(context.filesDir, LIGHT_LOGO)
        return if (lightLogoFile.exists()) lightLogoFile else null
    }

    /**
     * Returns a current dark logo image.
     * Null if there is not a dark logo image
     */
    fun getDarkLogo(): File? {
        val darkLogoFile = File(context.filesDir, DARK_LOGO)
        return if (darkLogoFile.exists()) darkLogoFile else null
    }

    /**
     * Downloads the new Theme files retrieved from the theme service and stores to the file system.
     * @param serviceUrl Mobile Service URL of the backend
     * @param appID Identifier of the current application
     * @param silent Service calls with silent flag when set to true: Not publicize access violation if any.
     *
     * @return a List of String that represents files unzipped, or a failed result when the response
     * body is empty, the zip file processing fails, the call returns status 304 or 404, or any other error occurs.
     */
    suspend fun downloadTheme(serviceUrl: String,
                              appID: String,
                              silent: Boolean = false): ServiceResult<List<String>> {
        val uri = Uri.parse(serviceUrl)
        val protocol = uri.scheme ?: "https"
        val host = uri.host
        val port = if (uri.port == -1) (if (protocol.equals("http", ignoreCase = true)) 80 else 443) else uri.port
        // Throws NullPointerException outside the try when the URL has no host, e.g. "myhost"
        // without a scheme parses as a path.
        return downloadTheme(host!!, appID, protocol, port, silent)
    }

    /**
     * Downloads the new Theme files retrieved from the theme service and stores to the file system.
     *
     * @param host of the Mobile Service Application Host
     * @param appID Identifier of the current application
     * @param protocol to connect to backend, defaults to "https".
     * @param port to connect to backend, defaults to 443.
     * @param silent Service calls with silent flag when set to true: Not publicize access violation if any.
     *
     * @return a List of String that represents files unzipped, or a failed result when the response
     * body is empty, the zip file processing fails, the call returns status 304 or 404, or any other error occurs.
     */
    suspend fun downloadTheme(host: String,
                              appID: String,
                              protocol: String = "https",
                              port: Int = 443,
                              silent: Boolean = false): ServiceResult<List<String>> {
        return withContext(Dispatchers.IO) {
            val settings: SettingsParameters
            val httpClient: OkHttpClient

            // Once the SDK prerequisites are ready, the shared settings and client are used and
            // the host, appID, protocol and port arguments are ignored.
            if (prerequisiteReady()) {
                settings = SettingsProvider.get()
            } else {
                val appConfig = AppConfig.Builder()
                        .host(host)
                        .applicationId(appID)
                        .protocol(protocol)
                        .port(port)
                        .build()
                settings = SettingsParameters(context, appConfig)
            }

            if (prerequisiteReady()) {
                httpClient = ClientProvider.get()
            } else {
                httpClient = prepareHttpClient(settings)
            }

            return@withContext try {
                val request = Request.Builder()
                        .url(url(settings))
                        .get()
                        .build()

                val call: Call = if (silent) SDKUtils.newSilentCall(httpClient, request) else httpClient.newCall(request)
                call.execute().use { response ->
                    if (response.isSuccessful) {
                        // Clears the old theme, both logos and the delta token first, so files
                        // absent from the new archive don't survive; the new token must be stored
                        // after this, since reset() removes it.
                        reset()

                        val string = response.body
                                ?: throw SDKExceptions.ThemeDownloadEmptyResponseBodyException(context.getString(R.string.theme_response_body_empty))
                        // unZippedFileList() reads theme.zip from context.filesDir, so the archive
                        // name here must match.
                        ClientResourceDownloadWorker.saveToFile(context, string.bytes(), "theme.zip", true)
                        val fileList = unZippedFileList()
                        // If the response has no $deltatoken header, null is stored, which removes
                        // the key, and the next request asks for the full theme.
                        sharedPreferences.edit().putString(DELTA_TOKEN, response.header("\$deltatoken")).apply()
                        ServiceResult.SUCCESS(fileList)
                    } else {
                        when (response.code) {
                            // 304 means the stored delta token is still current, so the existing
                            // files and token are kept.
                            304 -> throw SDKExceptions.ThemeNotModifiedException(context.getString(R.string.theme_not_modified_response))
                            404 -> {
                                // The theme is gone on the server, so local files and the token
                                // are dropped; the next call is sent without a delta token.
                                reset()
                                throw SDKExceptions.ThemeIsNotAvailableException(context.getString(R.string.theme_not_available))
                            }
                            else -> {
                                // error() throws IllegalStateException, which the catch below
                                // turns into a failure result, as it does the 304 and 404
                                // exceptions.
                                error("$ERROR_THEME_DOWNLOAD_MSG ${response.code}" + ": ${SDKUtils.errorMessage(response)}")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Every exception raised inside the try, including a missing body or an unzip
                // failure, is returned as a failed ServiceResult rather than thrown.
                e.toServiceResultFailure()
            }
        }
    }

    /*
    Prepare the theme resource URL, appending the stored delta token if there is one
     */
    private fun url(settingsParameters: SettingsParameters): String {
        val urlPath = StringBuilder()
                .append(basePath)
                .append(paths)

        val baseUri = URI.create(settingsParameters.backendUrl)
        val token = sharedPreferences.getString(DELTA_TOKEN, "")
        // appendQueryParameter encodes the key, so the query is sent as "?%24deltatoken=<token>".
        return if (!token.isNullOrEmpty()) {
            (Uri.parse(baseUri.resolve(urlPath.toString()).toString()).buildUpon())
                    .appendQueryParameter("\$deltatoken", token)
                    .build()
                    .toString()
        } else {
            baseUri.resolve(urlPath.toString()).toString()
        }
    }

    /*
    Unzip file just downloaded
     */
    private fun unZippedFileList(): MutableList<String> {
        val fileList: MutableList<String> = mutableListOf()

        val fileDirectory = context.filesDir

        val zipFile = File(fileDirectory, "theme.zip")

        // With no archive present, or an answer that is no zip (no entries), nothing is unzipped:
        // that is an unzip failure.
        if (zipFile.exists()) {
            try {
                FileInputStream(zipFile).use { fis ->
                    ZipInputStream(fis).use { zipIs ->
                        var zEntry: ZipEntry?

                        while (zipIs.nextEntry.also { zEntry = it } != null) {
                            zEntry?.let { entry ->
                                val newFile = File(context.filesDir, entry.name)
                                // Checked before anything is written, so an entry resolving
                                // outside filesDir aborts the unzip with no file created for it.
                                validateZipPath(context.filesDir, newFile)
                                fileList.add(newFile.canonicalPath)

                                // The parent directory is not created, so an entry inside a
                                // subfolder fails here and surfaces as an unzip failure.
                                FileOutputStream(newFile).use { fos ->
                                    var ze: Int
                                    // read() returns -1 at the end of the current entry, not the
                                    // end of the archive.
                                    while (zipIs.read().also { ze = it } != -1) {
                                        fos.write(ze)
                                    }
                                    zipIs.closeEntry()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                deleteZip()
                throw SDKExceptions.ThemeDownloadUnzipFailedException("${context.getString(R.string.theme_file_unzip_failure)} ${e.message}")
            }
        }
        deleteZip()
        if (fileList.isEmpty()) throw SDKExceptions.ThemeDownloadUnzipFailedException(context.getString(R.string.theme_file_unzip_failure))

        return fileList
    }

    private fun deleteZip() {
        val zipFile = File(context.filesDir, "theme.zip")
        if (zipFile.exists()) {
            zipFile.delete()
        }
    }

    @VisibleForTesting
    internal fun validateZipPath(themeImagesUnzipDir: File, newZipEntryFile: File) {
        val canonicalEntryFile = newZipEntryFile.canonicalPath
        // The separator stops a sibling such as ".../files2/x" from matching the prefix
        // ".../files"; an entry equal to the directory itself is also rejected.
        if (!canonicalEntryFile.startsWith(themeImagesUnzipDir.canonicalPath + File.separator)) {
            throw ZipException(context.getString(R.string.theme_zip_path_traversal_vulnerability, canonicalEntryFile))
        }
    }

    private fun prepareHttpClient(settingsParameters: SettingsParameters): OkHttpClient {
        val httpClientBuilder = OkHttpClient.Builder()
        // Add app headers
        httpClientBuilder.addInterceptor(AppHeadersInterceptor(settingsParameters))
        // Add APIKey header
        httpClientBuilder.addInterceptor(APIKeyInterceptor((apiKey!!)))
        return httpClientBuilder.build()
    }
}
