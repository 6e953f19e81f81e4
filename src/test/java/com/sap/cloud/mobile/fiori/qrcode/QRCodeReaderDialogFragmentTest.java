/*
 * Tests the QR code reader dialog fragment under Robolectric with native graphics. A picture
 * picked from the gallery is decoded, and a code arriving as a hardware scanner broadcast is
 * accepted; each is delivered as a fragment result under BARCODE_REQUEST_KEY. showReader registers
 * the result listener before showing the dialog. pickPicture serves a PNG under a content URI and
 * answers the gallery request with it. picture draws QR codes with ZXing so that ML Kit has real
 * pixels to decode, and startMlKit makes sure ML Kit is started before each test.
 */
package com.sap.cloud.mobile.fiori.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Native graphics mode gives real Bitmap pixels and real PNG encoding, which the decoder needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeReaderDialogFragmentTest {

    @Before
    public void startMlKit() {
        // the system creates the app's content providers when its process starts (once: ML Kit's context is static)
        try {
            // getInstance throws IllegalStateException until the init provider has run. Probing
            // first means the provider is set up only in the first test of the process.
            MlKitContext.getInstance();
        } catch (IllegalStateException notYetStarted) {
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.sap.content2go.mlkitinitprovider");
        }
    }

    /** A white picture, with a QR code of that content when withCode (also the controls example's pictures). */
    public static Bitmap picture(String content, boolean withCode) throws Exception {
        // A 300 by 300 white bitmap. The 240 by 240 code is drawn at offset 30, leaving a 30 pixel
        // white margin on every side (30 + 240 = 270).
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (withCode) {
            // Each set module of the matrix becomes one black pixel. An empty content with
            // withCode false never reaches the encoder.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(30 + x, 30 + y, Color.BLACK);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the first MaterialButton among the dialog view's direct children, which is taken as
     * the gallery button. Fails the test if there is none.
     */
    private static MaterialButton galleryButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof MaterialButton) {
                return (MaterialButton) child;
            }
        }
        throw new AssertionError("no gallery button");
    }

    /** Picks the given picture through the screen's gallery button. */
    private static void pickPicture(AppCompatActivity activity, QRCodeReaderDialogFragment dialog, Bitmap picture, String name) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the picture opened from the URI has exactly the drawn pixels.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/" + name);
        // The shadow content resolver serves these bytes for the URI, so opening the picked URI
        // yields the PNG.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        galleryButton((ViewGroup) dialog.requireView()).performClick();
        // The gallery button must have started an ACTION_GET_CONTENT request. Answering it with
        // RESULT_OK and the URI plays the user's choice in the gallery.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling the main looper runs the result callback and the decoding's main-thread work
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the reader in a new activity; the first element of the returned array receives the fragment result. */
    private static String[] showReader(AppCompatActivity activity, QRCodeReaderDialogFragment dialog) {
        String[] result = new String[1];
        // The listener is registered on the activity's fragment manager before show, so the result
        // set when the dialog closes cannot be missed. It writes into the one-element array that
        // is returned.
        activity.getSupportFragmentManager().setFragmentResultListener(QRCodeReaderDialogFragment.BARCODE_REQUEST_KEY,
                activity, (key, bundle) -> result[0] = bundle.getString(QRCodeReaderDialogFragment.BARCODE_RESULT_KEY));
        dialog.show(activity.getSupportFragmentManager(), QRCodeReaderDialogFragment.TAG);
        // Idling lets the dialog's show transaction commit, so requireView works in pickPicture.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void aCodeInAPictureReachesTheFragmentResult() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        QRCodeReaderDialogFragment dialog = QRCodeReaderDialogFragment.newInstance(
                new QRCodeConfig.Builder().setBarCodeFormat(Barcode.FORMAT_QR_CODE).build());
        String[] result = showReader(activity, dialog);

        // a picture without a code: the error dialog offers another picture, no result yet
        pickPicture(activity, dialog, picture("", false), "blank");
        assertNull(result[0]);
        assertNotNull(dialog.getChildFragmentManager().findFragmentByTag(QRErrorDialogFragment.Companion.getTAG()));

        // The same dialog is still showing, so a second pick goes through the same gallery button.
        pickPicture(activity, dialog, picture("https://cards.example.com/deck/42", true), "code");
        assertEquals("https://cards.example.com/deck/42", result[0]);
        // After a successful decode the reader is dismissed, so its tag is gone from the activity.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(QRCodeReaderDialogFragment.TAG));
    }

    @Test
    public void aCodeFromTheZebraHardwareScannerReachesTheFragmentResult() {
        // The manufacturer is set before the activity is built, so the reader sees it when it
        // starts. It then listens for a broadcast named by the package name plus
        // SCANNER_ACTION_SUFFIX.
        ShadowBuild.setManufacturer("Zebra Technologies");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String[] result = showReader(activity, QRCodeReaderDialogFragment.newInstance(new QRCodeConfig.Builder().build()));

        // DataWedge's intent output
        activity.sendBroadcast(new Intent(activity.getPackageName() + QRCodeReaderScreen.SCANNER_ACTION_SUFFIX)
                .putExtra("com.symbol.datawedge.data_string", "4006381333931"));
        // Broadcasts are delivered on the main looper, so it must idle before the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("4006381333931", result[0]);
    }
}
