// Stand-in for ML Kit's barcode scanning entry point: hands out scanners that decode with ZXing.
package com.google.mlkit.vision.barcode;

/**
 * Creates {@link BarcodeScanner}s.
 */
public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new ZxingBarcodeScanner(options);
    }
}
