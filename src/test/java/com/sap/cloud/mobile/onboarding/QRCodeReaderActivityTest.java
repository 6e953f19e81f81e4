package com.sap.cloud.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeConfirmActivity;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeReaderSettings;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.controller.ConfigurationActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.HostRunner;

/**
 * O4: the QR code reader as the configuration screen starts it, handing the decoded code to the app's handler;
 * and started without skipping its confirm screen, which shows the code (drawn under {@code target/start/}), goes
 * back to scanning, or hands it on.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class QRCodeReaderActivityTest {

    private static final String SERVER = "https://localhost:8443";
    private static final String CONFIGURE = "https://mobilecards/configure?serverURL=" + SERVER + "&clientId=cards-sample-client";

    @Test
    public void aScannedRegistrationLinkFillsTheConfiguration() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:button_qr_code");
        QRCodeReaderActivity reader = (QRCodeReaderActivity) app.top();
        Camera.Size size = previewSize();

        reader.onPreviewFrame(new byte[size.width * size.height * 3 / 2], null);
        app.settle();
        assertEquals(reader, app.top());
        reader.onPreviewFrame(frame(CONFIGURE, size), null);
        assertTrue(app.waitFor(() -> app.top() != reader, 10000));

        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(CONFIGURE, shadowOf(reader).getResultIntent().getStringExtra("EXTRA_REGISTRATION_URL"));
        assertEquals(ConfigurationActivity.class, app.top().getClass());
        assertEquals(SERVER, text(app, com.sap.content2go.R.id.field_email_or_server_url));
        assertEquals("cards-sample-client", text(app, com.sap.content2go.R.id.field_client_id));
    }

    @Test
    public void theConfirmScreenShowsTheCodeBeforeTheHandlerGetsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree");
        Intent intent = new Intent(app.top(), QRCodeReaderActivity.class);
        new QRCodeReaderSettings().saveToIntent(intent);
        app.top().startActivityForResult(intent, 100);
        app.settle();
        QRCodeReaderActivity reader = (QRCodeReaderActivity) app.top();
        byte[] frame = frame(CONFIGURE, previewSize());

        reader.onPreviewFrame(frame, null);
        assertTrue(app.waitFor(() -> app.top() instanceof QRCodeConfirmActivity, 10000));
        assertTrue(app.texts().containsAll(Arrays.asList("Confirm the code", CONFIGURE, "Continue")));
        app.show();
        app.step("back");
        assertEquals(reader, app.top());
        reader.onPreviewFrame(frame, null);
        assertTrue(app.waitFor(() -> app.top() instanceof QRCodeConfirmActivity, 10000));
        app.step("tap:Continue");
        assertTrue(app.waitFor(() -> app.top() instanceof ConfigurationActivity, 10000));
        assertEquals(SERVER, text(app, com.sap.content2go.R.id.field_email_or_server_url));
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.top().findViewById(id)).getText().toString();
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
