package com.sap.cloud.mobile.onboarding;

import static com.sap.cloud.mobile.onboarding.TestHandlers.busy;
import static com.sap.cloud.mobile.onboarding.TestHandlers.sCalls;
import static com.sap.cloud.mobile.onboarding.TestHandlers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActivity;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintSettings;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FingerprintActivityTest {

    private ShadowFingerprintManager mSensor;

    @Before
    public void setUp() {
        TestHandlers.register();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        mSensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        mSensor.setIsHardwareDetected(true);
        mSensor.setDefaultFingerprints(1);
    }

    @Test
    public void recognisedFingerprintEndsTheScreen() {
        Activity activity = start(false);
        assertEquals(View.GONE, activity.findViewById(R.id.onboarding_fingerprint_fallback).getVisibility());

        mSensor.authenticationFails();
        assertFalse(activity.isFinishing());
        mSensor.authenticationSucceeds();
        waitUntil(() -> activity.isFinishing());
        assertEquals(Arrays.asList("startDone"), sCalls);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void fallbackGoesToThePasscode() {
        Activity activity = start(true);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.onboarding_fingerprint_fallback).performClick();
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(EnterPasscodeActivity.class.getName(), started.intent.getComponent().getClassName());

        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        waitUntil(() -> sCalls.contains("fallback returned"));
    }

    private static Activity start(boolean fallback) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerprintActivity.class);
        FingerprintSettings settings = new FingerprintSettings();
        settings.setFallbackButtonEnabled(fallback);
        settings.saveToIntent(intent);
        Activity activity = Robolectric.buildActivity(FingerprintActivity.class, intent).setup().get();
        waitUntil(() -> !busy(activity));
        return activity;
    }
}
