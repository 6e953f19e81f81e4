package com.sap.cloud.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import java.lang.reflect.Method;

import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActivity;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.deck.DeckJobsTest;
import com.sap.content2go.model.ModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.host.HostRunner;

/**
 * O2 (and A5's fingerprint on / off): the fingerprint screen as the app starts it to enable and to unlock, with the
 * app's FingerprintActionHandlerImpl.
 */
@RunWith(HostRunner.class)
public class FingerprintActivityTest {

    private static final String PASSCODE = "Abcd123$";

    private ShadowFingerprintManager mSensor;

    /** The demo deck with a passcode, on a device with a fingerprint, which the overflow menu enables. */
    private AppDriver fingerprintEnabled() throws Exception {
        AppDriver app = DeckJobsTest.renderedDemoDeck().steps("tap:More options;tap:Set passcode"
                + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        mSensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        mSensor.setIsHardwareDetected(true);
        mSensor.setDefaultFingerprints(1);
        // what the app records at its start on a device with a sensor (the host's sensor came after the start)
        Method hasSensor = Class.forName("com.sap.content2go.model.SharedPrefsUtils")
                .getDeclaredMethod("setHasFingerprintSensor", boolean.class);
        hasSensor.setAccessible(true);
        hasSensor.invoke(null, true);

        // A5: the overflow menu enables the fingerprint through the enabling screen
        app.steps("tap:More options;tap:Enable fingerprint sign-in");
        assertEquals(FingerprintActivity.class, app.top().getClass());
        mSensor.authenticationSucceeds();
        app.settle();
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.getCachedPasscodeSettings().isFingerprintAuthSet());
        return app;
    }

    @Test
    public void theFingerprintUnlocksTheAppAndFallsBackToThePasscode() throws Exception {
        AppDriver app = fingerprintEnabled().steps("background;wait:2000;foreground");
        assertEquals(FingerprintActivity.class, app.top().getClass());
        assertFalse(ModelHelper.isSecureStoreOpen());
        mSensor.authenticationFails();
        app.settle();
        assertEquals(FingerprintActivity.class, app.top().getClass());
        mSensor.authenticationSucceeds();
        app.settle();
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.isSecureStoreOpen());

        app.steps("background;wait:2000;foreground");
        assertEquals(View.VISIBLE, app.view("onboarding_fingerprint_fallback").getVisibility());
        app.steps("tap:onboarding_fingerprint_fallback");
        assertEquals(EnterPasscodeActivity.class, app.top().getClass());
        app.steps("type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.isSecureStoreOpen());

        app.steps("tap:More options;tap:Disable fingerprint sign-in");
        assertFalse(ModelHelper.getCachedPasscodeSettings().isFingerprintAuthSet());
    }

    @Test
    public void aFingerprintWhoseStoredPasscodeNoLongerOpensTheStoreLetsNobodyIn() throws Exception {
        // the changed passcode keys the store; the fingerprint still unlocks the first one
        AppDriver app = fingerprintEnabled().steps("tap:More options;tap:Change passcode"
                + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=Efgh456$;tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=Efgh456$;tap:onboarding_passcode_done;background;wait:2000;foreground");
        mSensor.authenticationSucceeds();
        app.settle();
        assertEquals(FingerprintActivity.class, app.top().getClass());
        assertFalse(ModelHelper.isSecureStoreOpen());
    }
}
