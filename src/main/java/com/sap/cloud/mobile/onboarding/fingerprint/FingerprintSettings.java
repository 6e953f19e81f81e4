/*
 * Carries the fingerprint screen's options in the starting intent: the app fills a
 * FingerprintSettings and calls saveToIntent, and FingerprintActivity builds its own instance and
 * calls loadFromIntent. Both sides read and write the same three extra keys, so save and load must
 * stay in step.
 */
package com.sap.cloud.mobile.onboarding.fingerprint;

import android.content.Intent;

/**
 * Settings of {@link FingerprintActivity}, carried in the intent that starts it.
 */
public class FingerprintSettings {

    /**
     * Save and load must use the same key strings; changing one without the other loses the
     * setting.
     */
    private static final String KEY_FALLBACK_BUTTON_ENABLED = "com.sap.cloud.mobile.onboarding.FingerprintSettings.fallbackButtonEnabled";
    private static final String KEY_HEADLINE_LABEL = "com.sap.cloud.mobile.onboarding.FingerprintSettings.headlineLabel";
    private static final String KEY_DETAIL_LABEL = "com.sap.cloud.mobile.onboarding.FingerprintSettings.detailLabel";

    private boolean mFallbackButtonEnabled;
    private String mHeadlineLabel;
    private String mDetailLabel;

    /**
     * @param fallbackButtonEnabled whether the screen offers the passcode instead
     */
    public void setFallbackButtonEnabled(Boolean fallbackButtonEnabled) {
        // Both null and FALSE disable the button, so only an explicit TRUE shows it.
        mFallbackButtonEnabled = Boolean.TRUE.equals(fallbackButtonEnabled);
    }

    boolean isFallbackButtonEnabled() {
        return mFallbackButtonEnabled;
    }

    public void setHeadlineLabel(String headlineLabel) {
        mHeadlineLabel = headlineLabel;
    }

    String getHeadlineLabel() {
        return mHeadlineLabel;
    }

    public void setDetailLabel(String detailLabel) {
        mDetailLabel = detailLabel;
    }

    String getDetailLabel() {
        return mDetailLabel;
    }

    /**
     * Adds the settings to the intent's extras; other extras stay.
     */
    public void saveToIntent(Intent intent) {
        intent.putExtra(KEY_FALLBACK_BUTTON_ENABLED, mFallbackButtonEnabled);
        // A null label is written as a null extra, loadFromIntent reads it back as null, and the
        // screen then keeps its layout text.
        intent.putExtra(KEY_HEADLINE_LABEL, mHeadlineLabel);
        intent.putExtra(KEY_DETAIL_LABEL, mDetailLabel);
    }

    void loadFromIntent(Intent intent) {
        // A missing extra reads as false, the same as the setter's default.
        mFallbackButtonEnabled = intent.getBooleanExtra(KEY_FALLBACK_BUTTON_ENABLED, false);
        mHeadlineLabel = intent.getStringExtra(KEY_HEADLINE_LABEL);
        mDetailLabel = intent.getStringExtra(KEY_DETAIL_LABEL);
    }
}
