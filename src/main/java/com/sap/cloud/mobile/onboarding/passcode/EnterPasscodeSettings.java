package com.sap.cloud.mobile.onboarding.passcode;

import android.content.Intent;

/**
 * Settings of the screens that ask for the current passcode ({@link EnterPasscodeActivity}, the
 * first step of {@link ChangePasscodeActivity}), carried in the intent that starts them.
 */
public class EnterPasscodeSettings {

    private static final String KEY_CHANGE_TITLE = "com.sap.cloud.mobile.onboarding.EnterPasscodeSettings.changeTitle";

    private String mChangeTitle;

    /**
     * @param changeTitle the title over the current passcode when it is asked for to change it
     */
    public void setChangeTitle(String changeTitle) {
        mChangeTitle = changeTitle;
    }

    String getChangeTitle() {
        return mChangeTitle;
    }

    /**
     * Adds the settings to the intent's extras; other extras stay.
     */
    public void saveToIntent(Intent intent) {
        intent.putExtra(KEY_CHANGE_TITLE, mChangeTitle);
    }

    void loadFromIntent(Intent intent) {
        mChangeTitle = intent.getStringExtra(KEY_CHANGE_TITLE);
    }
}
