package com.sap.cloud.mobile.onboarding;

import static com.sap.cloud.mobile.onboarding.TestHandlers.busy;
import static com.sap.cloud.mobile.onboarding.TestHandlers.sCalls;
import static com.sap.cloud.mobile.onboarding.TestHandlers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeReaderSettings;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@SuppressWarnings("deprecation")
public class QRCodeReaderActivityTest {

    private static final String CONFIGURE = "https://mobilecards/configure?serverURL=https://localhost&clientId=abc";

    @Before
    public void setUp() {
        TestHandlers.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void decodedCodeGoesToTheHandler() throws Exception {
        QRCodeReaderActivity activity = start();
        Camera.Size size = previewSize();

        activity.onPreviewFrame(new byte[size.width * size.height * 3 / 2], null);
        waitUntil(() -> !busy(activity));
        assertTrue(sCalls.isEmpty());

        activity.onPreviewFrame(frame("hello", size), null);
        waitUntil(() -> !busy(activity));
        assertEquals(Arrays.asList(Barcode.QR_CODE + ":hello"), sCalls);
        assertEquals("Not a configuration", ((TextView) activity.findViewById(R.id.onboarding_qrcode_status)).getText().toString());
        assertFalse(activity.isFinishing());

        activity.onPreviewFrame(frame(CONFIGURE, size), null);
        waitUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(CONFIGURE, shadowOf(activity).getResultIntent().getStringExtra("EXTRA_REGISTRATION_URL"));
    }

    private static QRCodeReaderActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeReaderActivity.class);
        QRCodeReaderSettings settings = new QRCodeReaderSettings();
        settings.setAutoFocus(true);
        settings.setSkipConfirmScreen(true);
        settings.setBarcodeFormat(0);
        settings.saveToIntent(intent);
        return Robolectric.buildActivity(QRCodeReaderActivity.class, intent).setup().get();
    }

    /** The size of the (host's) camera preview frames. */
    private static Camera.Size previewSize() {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.release();
        return size;
    }

    /** A camera preview frame (NV21) showing the text as a QR code. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        int side = Math.min(size.width, size.height);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = x < side && y < side && matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }
}
