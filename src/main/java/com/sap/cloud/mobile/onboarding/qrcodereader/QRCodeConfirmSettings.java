/*
 * Holds the four texts of the confirm screen; they are set once by the package-private
 * constructor, only read after that, and never checked for null.
 */
package com.sap.cloud.mobile.onboarding.qrcodereader;

/**
 * Texts of the screen that confirms a scanned configuration before onboarding goes on.
 */
class QRCodeConfirmSettings {

    private String mQrCodeConfirmHeadline;
    private String mQrCodeConfirmDetail;
    private String mQrCodeConfirmContinueTitle;
    private String mQrCodeConfirmDestinationPath;

    /**
     * The arguments are stored as given, in order headline, detail, continue title and destination
     * path; all four are strings, so swapped arguments still compile.
     */
    QRCodeConfirmSettings(String headline, String detail, String continueTitle, String destinationPath) {
        mQrCodeConfirmHeadline = headline;
        mQrCodeConfirmDetail = detail;
        mQrCodeConfirmContinueTitle = continueTitle;
        mQrCodeConfirmDestinationPath = destinationPath;
    }

    String getQrCodeConfirmHeadline() {
        return mQrCodeConfirmHeadline;
    }

    String getQrCodeConfirmDetail() {
        return mQrCodeConfirmDetail;
    }

    String getQrCodeConfirmContinueTitle() {
        return mQrCodeConfirmContinueTitle;
    }

    String getQrCodeConfirmDestinationPath() {
        return mQrCodeConfirmDestinationPath;
    }
}
