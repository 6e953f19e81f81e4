package com.sap.cloud.mobile.onboarding.passcode;

import android.content.Intent;

/**
 * Settings of the screens that set a new passcode ({@link SetPasscodeActivity}, the second step of
 * {@link ChangePasscodeActivity}), carried in the intent that starts them.
 */
public class SetPasscodeSettings {

    private static final String KEY_CHANGE_PASSCODE = "com.sap.cloud.mobile.onboarding.SetPasscodeSettings.changePasscode";
    private static final String KEY_SKIP_BUTTON_TEXT = "com.sap.cloud.mobile.onboarding.SetPasscodeSettings.skipButtonText";

    private boolean mChangePasscode;
    private String mSkipButtonText;

    /**
     * @param changePasscode {@code true} when the new passcode replaces the key the app is open with
     *                       ({@link PasscodeInputMode#CHANGE}) rather than being the first one
     *                       ({@link PasscodeInputMode#CREATE})
     */
    public void setChangePasscode(boolean changePasscode) {
        mChangePasscode = changePasscode;
    }

    boolean isChangePasscode() {
        return mChangePasscode;
    }

    public void setSkipButtonText(String skipButtonText) {
        mSkipButtonText = skipButtonText;
    }

    String getSkipButtonText() {
        return mSkipButtonText;
    }

    /**
     * Adds the settings to the intent's extras; other extras stay.
     */
    public void saveToIntent(Intent intent) {
        intent.putExtra(KEY_CHANGE_PASSCODE, mChangePasscode);
        intent.putExtra(KEY_SKIP_BUTTON_TEXT, mSkipButtonText);
    }

    void loadFromIntent(Intent intent) {
        mChangePasscode = intent.getBooleanExtra(KEY_CHANGE_PASSCODE, false);
        mSkipButtonText = intent.getStringExtra(KEY_SKIP_BUTTON_TEXT);
    }
}
