package com.sap.cloud.mobile.foundation.common

/**
 * Application name and version, as sent with crash reports.
 */
open class AbstractAppInfo {
    var application: String = ""
    var appVersion: String = ""
}
