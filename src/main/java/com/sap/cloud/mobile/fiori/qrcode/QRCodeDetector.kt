/*
 * Decodes barcodes from images with one shared ML Kit scanner client, built from options for a
 * single barcode format that starts as QR code. Both detection paths go through that client. The
 * bitmap path reports one raw string per barcode. The list path hands back the whole result and
 * the task. Changing the format or calling stop closes the client and builds a new one at once, so
 * the object stays usable afterwards.
 */
package com.sap.cloud.mobile.fiori.qrcode

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import org.slf4j.LoggerFactory

internal object QRCodeDetector {
    private val logger = LoggerFactory.getLogger(QRCodeDetector::class.java)

    /**
     * Must stay declared above the options and scanner fields, which read it while initializing in
     * declaration order.
     */
    private var barcodeFormatVar = Barcode.FORMAT_QR_CODE
    var barcodeFormat: Int
        get() = barcodeFormatVar
        set(format) {
            barcodeFormatVar = format
            // The setter only runs after initialization, so the options and scanner declared below
            // already exist here.
            barcodeScannerOptions = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(barcodeFormatVar)
                .build()

            // Recreate the scanner so the new format takes effect
            barcodeScanner.close()
            barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)
        }

    private var barcodeScannerOptions = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(barcodeFormatVar)
        .build()
    private var barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)

    /**
     * The callback can fire more than once: once per barcode found, or exactly once with null when
     * nothing was found or processing failed.
     */
    private fun detectImage(inputImage: InputImage, block: (Barcode?) -> Unit) {
        barcodeScanner.process(inputImage)
            .addOnSuccessListener { barcodes: List<Barcode> ->
                if (barcodes.isEmpty()) {
                    block(null)
                } else {
                    for (barcode in barcodes) {
                        block(barcode)
                    }
                }
            }
            .addOnFailureListener { e ->
                block(null)
                logger.error("detect image failed:" + e.message) }
    }

    /**
     * On failure the callback gets an empty list, the same as an image without barcodes; only the
     * returned task tells the two apart.
     */
    fun detectImages(inputImage: InputImage, block: (List<Barcode>) -> Unit): Task<List<Barcode>> {
        return barcodeScanner.process(inputImage)
            .addOnSuccessListener { barcodes: List<Barcode> ->
                block(barcodes)
            }
            .addOnFailureListener { e ->
                block(mutableListOf<Barcode>())
                logger.error("detect image failed:" + e.message) }
    }

    fun detectImage(bitmap: Bitmap, block: (String?) -> Unit) {
        // Rotation 0 means the bitmap is decoded as it is, without turning.
        val inputImage = InputImage.fromBitmap(bitmap, 0)
        detectImage(inputImage) { barcode ->
            block(barcode?.rawValue)
        }
    }

    fun stop() {
        barcodeScanner.close()
        // A fresh client from the current options replaces the closed one, so later detections
        // still work.
        barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)
    }
}
