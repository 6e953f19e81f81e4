package com.sap.cloud.mobile.fiori.onboarding.ext;

import android.os.Parcelable;

/**
 * Base of the onboarding screen settings that travel in bundles.
 */
public abstract class ScreenSettings implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
