package com.sap.cloud.mobile.foundation.authentication;

/**
 * Lets the application decide whether the SDK may show a sign-in screen now.
 */
public final class AuthenticationUiCallbackManager {

    /**
     * Asked before a sign-in screen is shown.
     */
    public interface AuthenticationUiCallback {
        /**
         * @return whether a sign-in screen may be shown
         */
        boolean allowShowingUiToAuthenticate();
    }

    private static volatile AuthenticationUiCallback sCallback = null;

    private AuthenticationUiCallbackManager() {
    }

    /**
     * @param callback the callback, or null to always allow
     */
    public static void setAuthenticationUiCallback(AuthenticationUiCallback callback) {
        sCallback = callback;
    }

    /**
     * @return whether a sign-in screen may be shown; true when no callback is set
     */
    public static boolean allowShowingUiToAuthenticate() {
        AuthenticationUiCallback callback = sCallback;
        return callback == null || callback.allowShowingUiToAuthenticate();
    }
}
