package com.sap.cloud.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sap.cloud.mobile.onboarding.eula.EULAScreenActivity;
import com.sap.cloud.mobile.onboarding.eula.EULAScreenSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EULAScreenActivityTest {

    @Test
    public void confirmAndRejectAreTheResults() {
        Activity confirmed = start("Agree", "Decline");
        assertEquals("file:///android_asset/eula.html",
                shadowOf((WebView) confirmed.findViewById(R.id.onboarding_eula_content)).getLastLoadedUrl());
        assertEquals("Terms", ((TextView) confirmed.findViewById(R.id.onboarding_eula_title)).getText().toString());
        TextView confirm = confirmed.findViewById(R.id.onboarding_eula_confirm);
        assertEquals("Agree", confirm.getText().toString());
        confirm.performClick();
        assertTrue(confirmed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirmed).getResultCode());

        Activity rejected = start("Agree", "Decline");
        rejected.findViewById(R.id.onboarding_eula_reject).performClick();
        assertTrue(rejected.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rejected).getResultCode());
    }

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
        settings.saveToIntent(intent);
        return Robolectric.buildActivity(EULAScreenActivity.class, intent).setup().get();
    }
}
