/*
 * Opens the EULA screen with empty confirm and reject texts and checks that both buttons are
 * hidden. A helper writes the settings into a launch intent and takes the activity through its
 * full setup.
 */
package com.sap.cloud.mobile.onboarding;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sap.cloud.mobile.onboarding.eula.EULAScreenActivity;
import com.sap.cloud.mobile.onboarding.eula.EULAScreenSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** O3: the statement-only form of the screen (the app's CCSL); confirm and reject run in the app's own tests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EULAScreenActivityTest {

    @Test
    public void emptyButtonTextsLeaveAStatementToRead() {
        Activity activity = start("", "");
        assertEquals(View.GONE, activity.findViewById(R.id.onboarding_eula_confirm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.onboarding_eula_reject).getVisibility());
    }

    private static Activity start(String confirm, String reject) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EULAScreenActivity.class);
        EULAScreenSettings settings = new EULAScreenSettings(intent);
        settings.setEULATitle("Terms");
        settings.setEULAButtonConfirm(confirm);
        settings.setEULAButtonReject(reject);
        settings.setEULAUrl("file:///android_asset/eula.html");
        // The settings are written into the intent before the activity is built from it.
        settings.saveToIntent(intent);
        // setup() runs create, start, postCreate, resume and visible, so the views exist before
        // findViewById is called.
        return Robolectric.buildActivity(EULAScreenActivity.class, intent).setup().get();
    }
}
