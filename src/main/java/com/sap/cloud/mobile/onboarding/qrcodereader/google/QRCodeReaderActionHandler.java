package com.sap.cloud.mobile.onboarding.qrcodereader.google;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * The app's side of {@link QRCodeReaderActivity}: takes each code read. Called off the UI thread;
 * {@code fragment} is the screen's task fragment ({@code fragment.getActivity()} is the screen).
 */
public interface QRCodeReaderActionHandler {

    /**
     * @throws BarcodeValidationException to refuse the code and scan on
     */
    void validateBarcode(Fragment fragment, Barcode barcode) throws BarcodeValidationException;
}
