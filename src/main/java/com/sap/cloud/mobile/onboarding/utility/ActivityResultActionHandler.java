package com.sap.cloud.mobile.onboarding.utility;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Implemented by an action handler that starts activities for a result from the screen it serves:
 * the screen hands each activity result on to it.
 */
public interface ActivityResultActionHandler {

    /**
     * Called on the UI thread when an activity started by the handler returns.
     *
     * @param fragment    the screen's task fragment, as given to the handler's other calls
     * @param requestCode the request code the activity was started with
     * @param resultCode  the activity's result code
     * @param data        the activity's result data, may be {@code null}
     * @return {@code true} if the handler consumed the result
     */
    boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data);
}
