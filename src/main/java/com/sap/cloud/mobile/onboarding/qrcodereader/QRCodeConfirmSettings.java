package com.sap.cloud.mobile.onboarding.qrcodereader;

/**
 * Texts of the screen that confirms a scanned configuration before onboarding goes on.
 */
class QRCodeConfirmSettings {

    private String mQrCodeConfirmHeadline;
    private String mQrCodeConfirmDetail;
    private String mQrCodeConfirmContinueTitle;
    private String mQrCodeConfirmDestinationPath;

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
