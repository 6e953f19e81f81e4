/*
 * Exercises the QR code reader through AppDriver in two ways. The first test opens it from the
 * configuration screen's QR button, and a scanned registration link goes straight back as the
 * result and fills that screen's fields. The second test starts it directly for a result, and a
 * confirm screen shows the code first; going back returns to scanning, and continuing hands the
 * code on. The picture method writes a PNG, and the camera step feeds it to the reader's open
 * camera as a preview frame.
 */
package com.sap.cloud.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.sap.cloud.mobile.fiori.qrcode.QRCodeReaderDialogFragmentTest;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeConfirmActivity;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeReaderSettings;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.controller.ConfigurationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.HostRunner;

/**
 * O4: the QR code reader as the configuration screen starts it, handing the decoded code to the app's handler;
 * and started without skipping its confirm screen, which shows the code (drawn under {@code target/start/}), goes
 * back to scanning, or hands it on.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeReaderActivityTest {

    private static final String SERVER = "https://localhost:8443";
    private static final String CONFIGURE = "https://mobilecards/configure?serverURL=" + SERVER + "&clientId=cards-sample-client";

    @Test
    public void aScannedRegistrationLinkFillsTheConfiguration() throws Exception {
        // A blank picture gives the reader nothing to decode, so it stays on top for the cast
        // below.
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:button_qr_code;allow;camera:" + picture(""));
        QRCodeReaderActivity reader = (QRCodeReaderActivity) app.top();
        app.steps("camera:" + picture(CONFIGURE));

        // The shadow keeps the finished reader's result, so the reference taken before the scan
        // still answers.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(CONFIGURE, shadowOf(reader).getResultIntent().getStringExtra("EXTRA_REGISTRATION_URL"));
        // Settling delivered the result to the configuration screen, which split the link's
        // serverURL and clientId into its fields.
        assertEquals(ConfigurationActivity.class, app.top().getClass());
        assertEquals(SERVER, text(app, com.sap.content2go.R.id.field_email_or_server_url));
        assertEquals("cards-sample-client", text(app, com.sap.content2go.R.id.field_client_id));
    }

    @Test
    public void theConfirmScreenShowsTheCodeBeforeTheHandlerGetsIt() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree");
        Intent intent = new Intent(app.top(), QRCodeReaderActivity.class);
        new QRCodeReaderSettings().saveToIntent(intent);
        // This only records the request; settle then launches the reader and routes its result
        // back under request code 100.
        app.top().startActivityForResult(intent, 100);
        app.settle();
        // The reader asks for a permission on start, and allow grants the one asked last.
        app.steps("allow");
        QRCodeReaderActivity reader = (QRCodeReaderActivity) app.top();
        File code = picture(CONFIGURE);
        app.steps("camera:" + code);
        // waitFor steps the app in 500 ms waits, giving up after 10 s, because decoding may
        // outlast one settle.
        assertTrue(app.waitFor(() -> app.top() instanceof QRCodeConfirmActivity, 10000));
        assertTrue(app.texts().containsAll(Arrays.asList("Confirm the code", CONFIGURE, "Continue")));
        // Writes this screen's PNG under target/start/.
        app.show();
        app.step("back");
        // Back finishes only the confirm screen; the same reader instance is resumed rather than
        // restarted.
        assertEquals(reader, app.top());
        app.steps("camera:" + code);
        assertTrue(app.waitFor(() -> app.top() instanceof QRCodeConfirmActivity, 10000));
        app.step("tap:Continue");
        assertTrue(app.waitFor(() -> app.top() instanceof ConfigurationActivity, 10000));
        assertEquals(SERVER, text(app, com.sap.content2go.R.id.field_email_or_server_url));
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.top().findViewById(id)).getText().toString();
    }

    /** A PNG file that the user made of a QR code of that content (a white picture without content). */
    public static File picture(String content) throws Exception {
        // A unique temp name lets several pictures exist at once; each file is removed when the
        // JVM exits.
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Empty content draws a plain white picture; PNG is lossless, so the quality of 100
            // has no effect.
            QRCodeReaderDialogFragmentTest.picture(content, !content.isEmpty()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
