package com.sap.cloud.mobile.onboarding.qrcodereader;

import android.content.Intent;

/**
 * Settings of the QR code reader screen, carried in the intent that starts it.
 */
public class QRCodeReaderSettings {

    private static final String KEY_AUTO_FOCUS = "com.sap.cloud.mobile.onboarding.QRCodeReaderSettings.autoFocus";
    private static final String KEY_SKIP_CONFIRM_SCREEN = "com.sap.cloud.mobile.onboarding.QRCodeReaderSettings.skipConfirmScreen";
    private static final String KEY_BARCODE_FORMAT = "com.sap.cloud.mobile.onboarding.QRCodeReaderSettings.barcodeFormat";

    private boolean mAutoFocus;
    private boolean mSkipConfirmScreen;
    private int mBarcodeFormat;

    public void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    public boolean isAutoFocus() {
        return mAutoFocus;
    }

    public void setSkipConfirmScreen(boolean skipConfirmScreen) {
        mSkipConfirmScreen = skipConfirmScreen;
    }

    public boolean isSkipConfirmScreen() {
        return mSkipConfirmScreen;
    }

    /**
     * @param barcodeFormat the formats to read, as {@code Barcode} format flags; 0 for all
     */
    public void setBarcodeFormat(int barcodeFormat) {
        mBarcodeFormat = barcodeFormat;
    }

    public int getBarcodeFormat() {
        return mBarcodeFormat;
    }

    /**
     * Adds the settings to the intent's extras; other extras stay.
     */
    public void saveToIntent(Intent intent) {
        intent.putExtra(KEY_AUTO_FOCUS, mAutoFocus);
        intent.putExtra(KEY_SKIP_CONFIRM_SCREEN, mSkipConfirmScreen);
        intent.putExtra(KEY_BARCODE_FORMAT, mBarcodeFormat);
    }

    public void loadFromIntent(Intent intent) {
        mAutoFocus = intent.getBooleanExtra(KEY_AUTO_FOCUS, false);
        mSkipConfirmScreen = intent.getBooleanExtra(KEY_SKIP_CONFIRM_SCREEN, false);
        mBarcodeFormat = intent.getIntExtra(KEY_BARCODE_FORMAT, 0);
    }
}
