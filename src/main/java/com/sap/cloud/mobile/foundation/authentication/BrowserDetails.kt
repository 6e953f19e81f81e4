/*
 * Records a resolved browser activity's package name and, if the package manager finds that
 * package, its version name; a package it cannot find gives a null version.
 */
package com.sap.cloud.mobile.foundation.authentication

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

/**
 * A browser found on the device: its package and version.
 */
class BrowserDetails(resolveInfo: ResolveInfo, context: Context) {
    val packageName: String = resolveInfo.activityInfo.packageName
    val versionName: String? = try {
        context.packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
