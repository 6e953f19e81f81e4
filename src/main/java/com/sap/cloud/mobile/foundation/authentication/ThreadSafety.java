package com.sap.cloud.mobile.foundation.authentication;

import android.os.Looper;

/**
 * Thread checks of the blocking authentication calls.
 */
public final class ThreadSafety {

    private ThreadSafety() {
    }

    /**
     * @throws IllegalStateException on the main thread, where waiting for the sign-in screen would
     *                               block the screen itself
     */
    public static void checkWorker() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread.");
        }
    }
}
