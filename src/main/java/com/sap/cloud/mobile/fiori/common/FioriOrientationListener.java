package com.sap.cloud.mobile.fiori.common;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Turns the device's rotation in degrees into portrait or landscape, and calls
 * {@link #changeOrientation(int)} each time that changes.
 */
public abstract class FioriOrientationListener extends OrientationEventListener {

    /** Degrees from an axis within which the device counts as turned to it. */
    private static final int TOLERANCE = 30;

    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    public FioriOrientationListener(Context context) {
        super(context);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int orientation;
        if (degrees <= TOLERANCE || degrees >= 360 - TOLERANCE
                || Math.abs(degrees - 180) <= TOLERANCE) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (Math.abs(degrees - 90) <= TOLERANCE || Math.abs(degrees - 270) <= TOLERANCE) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return;
        }
        if (orientation != mOrientation) {
            mOrientation = orientation;
            changeOrientation(orientation);
        }
    }

    /**
     * @param orientation {@link Configuration#ORIENTATION_PORTRAIT} or
     *                    {@link Configuration#ORIENTATION_LANDSCAPE}
     */
    public abstract void changeOrientation(int orientation);
}
