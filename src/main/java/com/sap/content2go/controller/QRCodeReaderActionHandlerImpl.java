/*
 * Checks a scanned QR code and hands its text back to the launching screen as the activity result.
 * A null barcode is rejected with BarcodeValidationException. A fragment that has lost its
 * activity ends the method without setting a result. Otherwise the text is returned under an extra
 * chosen by the keyword it contains.
 */
package com.sap.content2go.controller;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.BarcodeValidationException;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation specific {@link QRCodeReaderActionHandler}, used to handle events in the {@link com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActivity}
 */

public class QRCodeReaderActionHandlerImpl implements QRCodeReaderActionHandler {

    private static final Logger sLogger = LoggerFactory.getLogger(QRCodeReaderActionHandlerImpl.class);

    @Override
    public void validateBarcode(Fragment qrcodeReaderFragment, Barcode barcode) throws BarcodeValidationException {
        if (barcode == null) {
            sLogger.debug("Scanned barcode is null");
            throw new BarcodeValidationException("Null barcode");
        }

        Activity qrCodeReaderActivity = qrcodeReaderFragment.getActivity();
        // With no activity, no result is set and nothing is finished.
        if (qrCodeReaderActivity == null) {
            sLogger.warn("Couldn't fetch QRCodeReaderActivity from fragment after reading barcode");
            return;
        }

        String barcodeData = barcode.displayValue;

        // The checks run in order, so text containing both "configure" and "register" is returned
        // only as EXTRA_REGISTRATION_URL. Text containing neither keyword gives an intent with no
        // extras.
        Intent intent = new Intent();
        // Return the scanned link under the extra matching the type of barcode scanned.
        if (barcodeData.contains("configure")) {
            sLogger.debug("Barcode reader detected user registration barcode");
            intent.putExtra("EXTRA_REGISTRATION_URL", barcodeData);
        } else if (barcodeData.contains("register")) {
            sLogger.debug("Barcode reader detected card registration barcode");
            intent.putExtra("EXTRA_CARD_REGISTRATION_LINK", barcodeData);
        }

        // RESULT_OK is set even when the intent carries no extra.
        qrCodeReaderActivity.setResult(Activity.RESULT_OK, intent);
        qrCodeReaderActivity.finish();
    }
}
