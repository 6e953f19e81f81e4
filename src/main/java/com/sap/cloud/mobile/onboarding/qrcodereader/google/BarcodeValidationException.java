package com.sap.cloud.mobile.onboarding.qrcodereader.google;

/**
 * Thrown by a {@link QRCodeReaderActionHandler} to refuse a scanned code; the reader reports it
 * and scans on.
 */
public class BarcodeValidationException extends Exception {

    public BarcodeValidationException(String message) {
        super(message);
    }
}
