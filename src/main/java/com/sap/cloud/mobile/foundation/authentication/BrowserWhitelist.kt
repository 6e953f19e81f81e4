package com.sap.cloud.mobile.foundation.authentication

import java.io.Serializable

/**
 * The browsers that may show the sign-in page, by package name; an empty list allows every browser.
 */
class BrowserWhitelist(private val packageNames: List<String> = emptyList()) : Serializable {

    /**
     * @return whether [browser] may show the sign-in page
     */
    fun isAllowed(browser: BrowserDetails): Boolean = packageNames.isEmpty() || browser.packageName in packageNames

    companion object {
        private const val serialVersionUID = 1L
    }
}
