package com.sap.cloud.mobile.onboarding.eula;

import android.content.Intent;

/**
 * Settings of {@link EULAScreenActivity}, carried in the intent that starts it.
 */
public class EULAScreenSettings {

    private static final String KEY_TITLE = "com.sap.cloud.mobile.onboarding.EULAScreenSettings.title";
    private static final String KEY_BUTTON_CONFIRM = "com.sap.cloud.mobile.onboarding.EULAScreenSettings.buttonConfirm";
    private static final String KEY_BUTTON_REJECT = "com.sap.cloud.mobile.onboarding.EULAScreenSettings.buttonReject";
    private static final String KEY_URL = "com.sap.cloud.mobile.onboarding.EULAScreenSettings.url";

    private String mTitle;
    private String mButtonConfirm;
    private String mButtonReject;
    private String mUrl;

    /**
     * @param intent the intent to read settings saved earlier from
     */
    public EULAScreenSettings(Intent intent) {
        mTitle = intent.getStringExtra(KEY_TITLE);
        mButtonConfirm = intent.getStringExtra(KEY_BUTTON_CONFIRM);
        mButtonReject = intent.getStringExtra(KEY_BUTTON_REJECT);
        mUrl = intent.getStringExtra(KEY_URL);
    }

    public void setEULATitle(String title) {
        mTitle = title;
    }

    String getEULATitle() {
        return mTitle;
    }

    /**
     * @param text the confirm button's text; empty hides the button, {@code null} gives the default
     */
    public void setEULAButtonConfirm(String text) {
        mButtonConfirm = text;
    }

    String getEULAButtonConfirm() {
        return mButtonConfirm;
    }

    /**
     * @param text the reject button's text; empty hides the button, {@code null} gives the default
     */
    public void setEULAButtonReject(String text) {
        mButtonReject = text;
    }

    String getEULAButtonReject() {
        return mButtonReject;
    }

    /**
     * @param url where the agreement is read from, e.g. {@code file:///android_asset/eula.html}
     */
    public void setEULAUrl(String url) {
        mUrl = url;
    }

    String getEULAUrl() {
        return mUrl;
    }

    /**
     * Adds the settings to the intent's extras; other extras stay.
     */
    public void saveToIntent(Intent intent) {
        intent.putExtra(KEY_TITLE, mTitle);
        intent.putExtra(KEY_BUTTON_CONFIRM, mButtonConfirm);
        intent.putExtra(KEY_BUTTON_REJECT, mButtonReject);
        intent.putExtra(KEY_URL, mUrl);
    }
}
