package com.sap.cloud.mobile.fiori.qrcode

import android.util.Size

/**
 * Scan settings for [QRCodePreview] and [QRCodeReaderDialogFragment]: the barcode formats to look for
 * (a bit set of `Barcode.FORMAT_*`, 0 for all), the scan mode, auto focus, the preview resolution and
 * the pause between two analysed frames in milliseconds.
 */
class QRCodeConfig private constructor(builder: Builder) {
    val barcodeFormat: Int = builder.barcodeFormat
    val supportMultiMode: Boolean = builder.supportMultiMode
    val supportImageMode: Boolean = builder.supportImageMode
    val isAutoFocus: Boolean = builder.autoFocus
    val previewResolution: Size? = builder.previewResolution
    val scanInterval: Long = builder.scanInterval

    class Builder {
        internal var barcodeFormat = 0
        internal var supportMultiMode = false
        internal var supportImageMode = false
        internal var autoFocus = true
        internal var previewResolution: Size? = null
        internal var scanInterval = DEFAULT_SCAN_INTERVAL

        fun setBarCodeFormat(format: Int) = apply { barcodeFormat = format }
        fun setSupportMultiMode(multiMode: Boolean) = apply { supportMultiMode = multiMode }
        fun setSupportImageMode(imageMode: Boolean) = apply { supportImageMode = imageMode }
        fun setAutoFocus(autoFocus: Boolean) = apply { this.autoFocus = autoFocus }
        fun setPreviewResolution(resolution: Size?) = apply { previewResolution = resolution }
        fun setScanInterval(intervalMillis: Long) = apply { scanInterval = intervalMillis }
        fun build() = QRCodeConfig(this)
    }

    companion object {
        private const val DEFAULT_SCAN_INTERVAL = 200L
    }
}
