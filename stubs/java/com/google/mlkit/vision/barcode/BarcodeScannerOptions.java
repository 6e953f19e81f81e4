// Stand-in for ML Kit's barcode scanner options: ML Kit's scanner runs a native detector that can't run here.
package com.google.mlkit.vision.barcode;

/**
 * The barcode formats a {@link BarcodeScanner} looks for, as a bit set of {@code Barcode.FORMAT_*} values;
 * 0 stands for all formats.
 */
public class BarcodeScannerOptions {

    private final int mBarcodeFormats;

    private BarcodeScannerOptions(int barcodeFormats) {
        mBarcodeFormats = barcodeFormats;
    }

    public int getBarcodeFormats() {
        return mBarcodeFormats;
    }

    public static class Builder {
        private int mBarcodeFormats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            mBarcodeFormats = format;
            for (int f : moreFormats) {
                mBarcodeFormats |= f;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(mBarcodeFormats);
        }
    }
}
