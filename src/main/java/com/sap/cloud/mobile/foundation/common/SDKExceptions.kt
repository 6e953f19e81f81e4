package com.sap.cloud.mobile.foundation.common

import com.sap.cloud.mobile.foundation.mobileservices.ServiceErrorCode

// TLDR;
// keep track of all Exceptions for each *SERVICE class in one place
// each *SERVICE may have multiple sets of customized error codes if there is more than one exception category
// $SERVICE_$ExceptionClassName
@Suppress("ClassName")
sealed class SDKExceptions(override val message: String, val code: ServiceErrorCode = ServiceErrorCode.UNKNOWN) : Exception(message) {

    /**
     * Usage
     */
    object EmptyUsageUploadException : SDKExceptions("No usage data to be uploaded.", ServiceErrorCode.USAGE_SERVICE_UPLOAD_EMPTY)

    /**
     * Logging
     */
    object EmptyLogUploadException : SDKExceptions("Empty log", ServiceErrorCode.LOGGING_SERVICE_UPLOAD_EMPTY_LOG)

    /**
     * ThemeDownload
     */
    class ThemeDownloadEmptyResponseBodyException(msg: String) : SDKExceptions(msg, ServiceErrorCode.THEME_DOWNLOAD_SERVICE_EMPTY_RESPONSE_BODY)
    /**
     * Each theme exception fixes its own ServiceErrorCode, while the thrower supplies the message,
     * so callers should branch on code rather than on message text.
     */
    class ThemeNotModifiedException(msg: String) : SDKExceptions(msg, ServiceErrorCode.THEME_DOWNLOAD_SERVICE_THEME_NOT_MODIFIED)
    class ThemeDownloadUnzipFailedException(msg: String) : SDKExceptions(msg, ServiceErrorCode.THEME_DOWNLOAD_SERVICE_UNZIP_FAILURE)
    class ThemeIsNotAvailableException(msg: String) : SDKExceptions(msg, ServiceErrorCode.THEME_DOWNLOAD_SERVICE_THEME_IS_NOT_AVAILABLE)

}
