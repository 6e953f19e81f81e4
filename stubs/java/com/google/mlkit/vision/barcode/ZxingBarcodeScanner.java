// Stand-in for ML Kit's native barcode detector: decodes bitmap input images with ZXing.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link BarcodeScanner} that decodes with ZXing. Only bitmap input images are read.
 */
class ZxingBarcodeScanner implements BarcodeScanner {

    private static final int[] ML_KIT_FORMATS = {
            Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
            Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF,
            Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417,
            Barcode.FORMAT_AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);
    private volatile boolean mClosed;

    ZxingBarcodeScanner(BarcodeScannerOptions options) {
        int formats = options.getBarcodeFormats();
        if (formats != 0 && formats != Barcode.FORMAT_ALL_FORMATS) {
            List<BarcodeFormat> possible = new ArrayList<>();
            for (int i = 0; i < ML_KIT_FORMATS.length; i++) {
                if ((formats & ML_KIT_FORMATS[i]) != 0) {
                    possible.add(ZXING_FORMATS[i]);
                }
            }
            mHints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public Task<List<Barcode>> process(InputImage image) {
        if (mClosed) {
            return Tasks.forException(new IllegalStateException("The barcode scanner is closed"));
        }
        // Only an image whose getBitmapInternal gives a bitmap can be read, so the task fails with
        // IllegalArgumentException for media images, byte buffers and byte arrays, which ML Kit
        // reads too.
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("Only bitmap input images are supported"));
        }
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binaryBitmap, mHints);
            for (Result result : results) {
                barcodes.add(new Barcode(new ResultSource(result)));
            }
        } catch (NotFoundException e) {
            // no barcode in the image: an empty list
        }
        // The task is already complete when it is returned, unlike ML Kit, whose process returns
        // at once and completes the task later.
        return Tasks.forResult(barcodes);
    }

    @Override
    public void close() {
        mClosed = true;
    }

    private static int toMlKitFormat(BarcodeFormat format) {
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == format) {
                return ML_KIT_FORMATS[i];
            }
        }
        return Barcode.FORMAT_UNKNOWN;
    }

    /**
     * A ZXing result seen as an ML Kit barcode: format, values and the corner points ZXing reports.
     */
    private static class ResultSource implements BarcodeSource {
        private final Result mResult;
        private final Point[] mCornerPoints;

        ResultSource(Result result) {
            mResult = result;
            // ZXing's result points mark finder patterns or the ends of a linear code, and their
            // count depends on the format, so these points and the box made from them are not the
            // four corners ML Kit reports.
            ResultPoint[] points = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints();
            mCornerPoints = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                mCornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
        }

        @Override
        public int getFormat() {
            return toMlKitFormat(mResult.getBarcodeFormat());
        }

        @Override
        public int getValueType() {
            // Every barcode reads as plain text and each structured getter below gives null,
            // unlike ML Kit, which parses values such as URLs, Wi-Fi settings or contacts into
            // their own types.
            return Barcode.TYPE_TEXT;
        }

        @Override
        public Rect getBoundingBox() {
            if (mCornerPoints.length == 0) {
                return null;
            }
            Rect box = new Rect(mCornerPoints[0].x, mCornerPoints[0].y, mCornerPoints[0].x, mCornerPoints[0].y);
            for (Point p : mCornerPoints) {
                box.union(p.x, p.y);
            }
            return box;
        }

        @Override
        public Barcode.CalendarEvent getCalendarEvent() {
            return null;
        }

        @Override
        public Barcode.ContactInfo getContactInfo() {
            return null;
        }

        @Override
        public Barcode.DriverLicense getDriverLicense() {
            return null;
        }

        @Override
        public Barcode.Email getEmail() {
            return null;
        }

        @Override
        public Barcode.GeoPoint getGeoPoint() {
            return null;
        }

        @Override
        public Barcode.Phone getPhone() {
            return null;
        }

        @Override
        public Barcode.Sms getSms() {
            return null;
        }

        @Override
        public Barcode.UrlBookmark getUrl() {
            return null;
        }

        @Override
        public Barcode.WiFi getWifi() {
            return null;
        }

        @Override
        public String getDisplayValue() {
            return mResult.getText();
        }

        @Override
        public String getRawValue() {
            return mResult.getText();
        }

        @Override
        public byte[] getRawBytes() {
            return mResult.getRawBytes();
        }

        @Override
        public Point[] getCornerPoints() {
            return mCornerPoints;
        }
    }
}
