package com.sap.cloud.mobile.foundation.authentication;

import android.app.Activity;

/**
 * Decides what the Back key does on a sign-in screen.
 */
public interface IBackPress {

    /**
     * @param activity the sign-in screen
     * @return true if the Back key was handled; false lets the screen close
     */
    boolean onBackPressed(Activity activity);
}
