/*
 * Robolectric tests of the privacy notice screen, each built by start from PrivacyNoticeSettings
 * saved into an intent. The location test runs twice, once granting and once denying. Each pass
 * checks the title and icon, clicks the button and sees ACCESS_FINE_LOCATION requested, then
 * answers the request. It expects RESULT_OK with the type name and a map from permission to
 * granted. The custom test checks its own button text and permission, and expects back to give
 * RESULT_CANCELED still naming the type.
 */
package com.sap.cloud.mobile.privacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.cloud.mobile.onboarding.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * O5: the privacy notice screen as a caller starts it: its type's texts and icon (drawn to
 * {@code target/privacy/location.png}), the permission asked, the answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class PrivacyNoticeActivityTest {

    @Test
    public void aLocationNoticeHandsBackWhetherTheUserGrantedIt() throws IOException {
        // Each pass starts a fresh activity, so the first answer cannot leak into the second
        // pass's result.
        for (boolean granted : new boolean[]{true, false}) {
            Activity activity = start(new PrivacyNoticeSettings(PrivacyNoticeSettings.Type.LOCATION));
            assertEquals("Location", ((TextView) activity.findViewById(R.id.onboarding_privacy_title)).getText().toString());
            // Compares the resource the drawable was created from, not its pixels.
            assertEquals(R.drawable.onboarding_privacy_location, shadowOf(((ImageView) activity.findViewById(
                    R.id.onboarding_privacy_icon)).getDrawable()).getCreatedFromResId());
            View screen = activity.getWindow().getDecorView();
            // setup has laid out the decor view, so it has a real size to draw at.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            new File("target/privacy").mkdirs();
            // Both passes write the same path, so the file ends up showing the screen from the
            // denied pass.
            try (FileOutputStream out = new FileOutputStream("target/privacy/location.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            activity.findViewById(R.id.onboarding_privacy_button).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
            // Robolectric shows no permission dialog, so the test calls the callback itself with
            // the recorded request code.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("LOCATION", result.getStringExtra(PrivacyNoticeActivity.EXTRA_TYPE));
            // Map.equals compares entries, so any serializable map the screen puts in the extra
            // matches.
            assertEquals(Map.of(Manifest.permission.ACCESS_FINE_LOCATION, granted),
                    result.getSerializableExtra(PrivacyNoticeActivity.EXTRA_PERMISSION_RESULTS));
        }
    }

    @Test
    public void aCustomNoticeAsksForItsPermissionsAndBackReportsItsType() {
        PrivacyNoticeSettings settings = new PrivacyNoticeSettings(PrivacyNoticeSettings.Type.CUSTOM);
        settings.setActivityButtonText("Go on");
        settings.setActivityCustomPermissions(new String[]{Manifest.permission.READ_CONTACTS});
        Activity activity = start(settings);
        TextView button = activity.findViewById(R.id.onboarding_privacy_button);
        assertEquals("Go on", button.getText().toString());
        button.performClick();
        // The request is left unanswered, and the test leaves with back instead.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onBackPressed();
        // Back cancels, yet the result intent still carries the notice type.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("CUSTOM", shadowOf(activity).getResultIntent().getStringExtra(PrivacyNoticeActivity.EXTRA_TYPE));
    }

    private static Activity start(PrivacyNoticeSettings settings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyNoticeActivity.class);
        settings.saveToIntent(intent);
        // setup runs create, start, postCreate, resume and visible, so the views exist and can be
        // clicked.
        return Robolectric.buildActivity(PrivacyNoticeActivity.class, intent).setup().get();
    }
}
