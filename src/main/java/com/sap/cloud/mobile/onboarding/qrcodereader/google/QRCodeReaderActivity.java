/*
 * Scans barcodes from the camera preview: each frame goes to the task fragment's thread, where
 * ZXing decodes it and the result is mapped to a Vision Barcode. The camera opens in onResume once
 * the permission is granted and is released in onPause. The preview starts only when both the
 * camera and the surface are ready, whichever comes first. Only one frame is decoded at a time.
 * With the confirm screen skipped, the handler judges the code on that thread. Otherwise the code
 * is kept in mScanned and handed to QRCodeConfirmActivity, whose RESULT_OK ends this screen.
 */
package com.sap.cloud.mobile.onboarding.qrcodereader.google;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.sap.cloud.mobile.onboarding.R;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeConfirmActivity;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeReaderSettings;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTask;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTaskFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a QR code (or another barcode) with the camera: each preview frame is decoded, and a code
 * found goes to the app's {@link QRCodeReaderActionHandler}, which sets the screen's result. A code
 * the handler refuses is reported and scanning goes on. Unless the settings skip it, the code goes to
 * the handler from {@link QRCodeConfirmActivity}, whose result this screen hands on; cancelled there,
 * scanning goes on.
 */
@SuppressWarnings("deprecation") // android.hardware.Camera: preview frames on every API level
public class QRCodeReaderActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final Logger sLogger = LoggerFactory.getLogger(QRCodeReaderActivity.class);
    /**
     * The request codes tell the permission answer apart from the confirm screen's result.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_CONFIRM = 2;

    /** {@code Barcode} format flags and the decoder's formats. */
    private static final Map<Integer, BarcodeFormat> sFormats = new LinkedHashMap<>();

    static {
        // Each Barcode flag maps to a distinct decoder format, so the reverse lookup in decode
        // finds at most one key. The map's insertion order sets the order of the possible-formats
        // list.
        sFormats.put(Barcode.CODE_128, BarcodeFormat.CODE_128);
        sFormats.put(Barcode.CODE_39, BarcodeFormat.CODE_39);
        sFormats.put(Barcode.CODE_93, BarcodeFormat.CODE_93);
        sFormats.put(Barcode.CODABAR, BarcodeFormat.CODABAR);
        sFormats.put(Barcode.DATA_MATRIX, BarcodeFormat.DATA_MATRIX);
        sFormats.put(Barcode.EAN_13, BarcodeFormat.EAN_13);
        sFormats.put(Barcode.EAN_8, BarcodeFormat.EAN_8);
        sFormats.put(Barcode.ITF, BarcodeFormat.ITF);
        sFormats.put(Barcode.QR_CODE, BarcodeFormat.QR_CODE);
        sFormats.put(Barcode.UPC_A, BarcodeFormat.UPC_A);
        sFormats.put(Barcode.UPC_E, BarcodeFormat.UPC_E);
        sFormats.put(Barcode.PDF417, BarcodeFormat.PDF_417);
        sFormats.put(Barcode.AZTEC, BarcodeFormat.AZTEC);
    }

    private final QRCodeReaderSettings mSettings = new QRCodeReaderSettings();
    private ActionHandlerTaskFragment mTaskFragment;
    private QRCodeReaderActionHandler mActionHandler;
    private SurfaceHolder mSurfaceHolder;
    private TextView mStatus;
    private Camera mCamera;
    /**
     * Read when the camera opens. While it is null, onPreviewFrame drops every frame.
     */
    private Camera.Size mPreviewSize;
    /**
     * startPreview needs this flag and an open camera; surfaceCreated and openCamera each call it,
     * so the preview starts on whichever comes second.
     */
    private boolean mSurfaceReady;
    /**
     * Once the user refuses, onResume stops asking again for the life of this instance; the
     * no-camera text stays.
     */
    private boolean mPermissionDenied;
    /**
     * Written by the task and read by its listener. It is null when nothing was found or the
     * confirm screen is skipped.
     */
    private Barcode mScanned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity_qrcode_reader);
        // Loaded before anything reads the settings. Missing extras give false, false and 0, where
        // 0 means all formats.
        mSettings.loadFromIntent(getIntent());
        mStatus = findViewById(R.id.onboarding_qrcode_status);
        SurfaceView preview = findViewById(R.id.onboarding_qrcode_preview);
        mSurfaceHolder = preview.getHolder();
        mSurfaceHolder.addCallback(this);

        mTaskFragment = ActionHandlerTaskFragment.attach(this);
        // If the manifest names no implementation, this throws IllegalStateException and the
        // screen fails in onCreate.
        mActionHandler = mTaskFragment.getActionHandler(QRCodeReaderActionHandler.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!mPermissionDenied) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, as from an interrupted request, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                mPermissionDenied = true;
                mStatus.setText(R.string.onboarding_qrcode_no_camera);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the confirm screen ends this one, passing on the confirm screen's
        // data. On a cancel the screen stays, and onResume reopens the camera, so scanning goes
        // on.
        if (requestCode == REQUEST_CONFIRM && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            // The camera stays open here; when the surface is created again, surfaceCreated
            // restarts the preview.
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // isBusy stays true until the listener has run, so frames that arrive meanwhile are
        // dropped rather than queued.
        if (mTaskFragment.isBusy() || mPreviewSize == null) {
            return;
        }
        int width = mPreviewSize.width;
        int height = mPreviewSize.height;
        // The task reads the frame on another thread after this callback returns, so it works on
        // its own copy; the size is captured now for the same reason.
        byte[] frame = data.clone();
        mTaskFragment.startTask(new ActionHandlerTask(mTaskFragment, fragment -> {
            Barcode barcode = decode(frame, width, height, mSettings.getBarcodeFormat());
            // Any exception the handler throws, such as BarcodeValidationException, reaches the
            // listener as the error. When nothing is found, barcode is null and the else branch
            // stores null. For example, with skip set and an empty frame, the listener sees no
            // error and no code, so the next frame is scanned.
            if (barcode != null && mSettings.isSkipConfirmScreen()) {
                mActionHandler.validateBarcode(fragment, barcode);
            } else {
                mScanned = barcode;
            }
        }, error -> {
            // Runs on the UI thread. A refused code shows its message, and the camera keeps
            // running for the next frame.
            if (error != null) {
                sLogger.info("Scanned code refused: {}", error.getMessage());
                mStatus.setText(error.getMessage());
            } else if (mScanned != null) {
                // The camera is freed before the confirm screen opens and is reopened by onResume
                // on return. mScanned is cleared so the same code is not confirmed twice.
                releaseCamera();
                startActivityForResult(new Intent(this, QRCodeConfirmActivity.class)
                        .putExtra(QRCodeConfirmActivity.EXTRA_BARCODE, mScanned), REQUEST_CONFIRM);
                mScanned = null;
            }
        }));
    }

    private void openCamera() {
        // Both onResume and the permission answer call this, so a second call returns at once.
        if (mCamera != null) {
            return;
        }
        // A failure to open throws RuntimeException, and no back-facing camera gives null; both
        // end with the no-camera text.
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            sLogger.error("Couldn't open the camera", e);
        }
        if (mCamera == null) {
            mStatus.setText(R.string.onboarding_qrcode_no_camera);
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is used only when the settings ask for it and the camera
        // supports it; otherwise the camera's default focus mode stays.
        if (mSettings.isAutoFocus() && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        mPreviewSize = parameters.getPreviewSize();
        // The callback is set before the preview starts, so no frame is missed.
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            // If this throws, the error is only logged and no frames arrive until the surface or
            // camera is set up again.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            sLogger.error("Couldn't start the camera preview", e);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed before stop and release, so no frame reaches onPreviewFrame
            // for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Decodes a camera preview frame (NV21: its first width x height bytes are the luminance).
     *
     * @param formats {@code Barcode} format flags to look for; 0 for all
     * @return the code found, or {@code null}
     */
    private static Barcode decode(byte[] frame, int width, int height, int formats) {
        // Empty hints let the decoder try its default formats.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The flags pick the decoder formats in map order; flags without an entry are ignored. For
        // example, QR_CODE | EAN_13 gives [EAN_13, QR_CODE].
        if (formats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> possibleFormats = new ArrayList<>();
            for (Map.Entry<Integer, BarcodeFormat> entry : sFormats.entrySet()) {
                if ((formats & entry.getKey()) != 0) {
                    possibleFormats.add(entry.getValue());
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }
        // The crop covers the whole frame (offset 0,0, full width and height), unmirrored, so only
        // the luminance plane is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        Result result;
        try {
            // A new reader is used for each frame. NotFoundException means this frame holds no
            // code, and null tells the caller to scan on.
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return null;
        }
        // The ZXing result becomes a Vision Barcode, so the handler sees one type. A decoder
        // format with no entry leaves format at its default.
        Barcode barcode = new Barcode();
        for (Map.Entry<Integer, BarcodeFormat> entry : sFormats.entrySet()) {
            if (entry.getValue() == result.getBarcodeFormat()) {
                barcode.format = entry.getKey();
            }
        }
        // rawValue and displayValue both get the decoded text unchanged.
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        barcode.rawBytes = result.getRawBytes();
        return barcode;
    }
}
