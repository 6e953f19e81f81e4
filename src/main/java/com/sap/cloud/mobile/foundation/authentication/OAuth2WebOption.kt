package com.sap.cloud.mobile.foundation.authentication

/**
 * Where the OAuth sign-in page is shown.
 */
enum class OAuth2WebOption {
    /** A Custom Tab of a browser. */
    CCT,

    /** The application's own web view. */
    WEB_VIEW,

    /** The browser application. */
    BROWSER
}
