package com.sap.cloud.mobile.foundation.mobileservices

/**
 * Codes are grouped by service in thousands: 1000 logging, 2000 usage, 3000 user, 4000 theme, 9000
 * network, and -1 unknown.
 */
public enum class ServiceErrorCode(internal val code: Int = -1) {
    UNKNOWN(-1),

    //Logging Service
    LOGGING_SERVICE_UPLOAD_EMPTY_LOG(1000),

    //Usage Service
    USAGE_SERVICE_UPLOAD_EMPTY(2000),

    //Usage Service, indicating uploaded too frequently
    USAGE_SERVICE_UPLOAD_TOO_FREQUENT(2001),

    //User Service, indicating user session in CCT is not cleared
    USER_SERVICE_USER_SESSION_IN_CCT_NOT_CLEARED(3000),

    // Common Network related errors
    GENERAL_NO_NETWORK(9000),
    TIME_OUT(9001),

    // Theme as a Service
    THEME_DOWNLOAD_SERVICE_UNZIP_FAILURE(4001),
    THEME_DOWNLOAD_SERVICE_THEME_NOT_MODIFIED(4002),
    THEME_DOWNLOAD_SERVICE_EMPTY_RESPONSE_BODY(4003),
    THEME_DOWNLOAD_SERVICE_THEME_IS_NOT_AVAILABLE(4004)
}
