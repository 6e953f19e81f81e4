/*
 * Drives the rendered demo deck through scripted step strings on a host runner whose device
 * reports a fingerprint sensor; a system property sets this for the whole class and is cleared
 * afterwards. The first test sets a passcode, fails and then passes a fingerprint to enable it,
 * unlocks after backgrounding with the fingerprint and then with the passcode fallback, and
 * toggles fingerprint sign-in from the overflow menu. The second test checks that after a passcode
 * change, the fingerprint still opens the secure store. Each check reads the top activity and
 * either the cached passcode settings or the store's open state.
 */
package com.sap.cloud.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActivity;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.deck.DeckJobsTest;
import com.sap.content2go.model.ModelHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.DeviceProperties;
import stubs.host.HostRunner;

/**
 * O2 (and A5's fingerprint on / off, A15's fingerprint unlock): the fingerprint screen as the app starts it to enable
 * and to unlock, with the app's FingerprintActionHandlerImpl, on a device with a sensor and an enrolled finger.
 */
@RunWith(HostRunner.class)
public class FingerprintActivityTest {

    /**
     * Used both to set the passcode and later to unlock through the fallback screen.
     */
    private static final String PASSCODE = "Abcd123$";
    /** With a sensor, the new passcode leads to the screen that enables the fingerprint. */
    private static final String SET_PASSCODE = "tap:More options;tap:Set passcode"
            + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done"
            + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done";

    /**
     * Set once before any test, so the device reports a sensor whenever the app starts.
     */
    @BeforeClass
    public static void deviceWithAFingerprintSensor() {
        System.setProperty(DeviceProperties.FINGERPRINT, "true");
    }

    @AfterClass
    public static void deviceWithoutIt() {
        System.clearProperty(DeviceProperties.FINGERPRINT);
    }

    @Test
    public void theFingerprintUnlocksTheAppAndFallsBackToThePasscode() throws Exception {
        // fingerprint:other is not recognized, so the fingerprint screen stays on top with its
        // retry message.
        AppDriver app = DeckJobsTest.renderedDemoDeck().steps(SET_PASSCODE + ";fingerprint:other");
        assertEquals(FingerprintActivity.class, app.top().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Fingerprint not recognized. Try again."));
        app.steps("fingerprint");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.getCachedPasscodeSettings().isFingerprintAuthSet());

        // Backgrounding, waiting 2000 ms and returning locks the app: the fingerprint screen is on
        // top and the store is closed until a fingerprint opens it.
        app.steps("background;wait:2000;foreground");
        assertEquals(FingerprintActivity.class, app.top().getClass());
        assertFalse(ModelHelper.isSecureStoreOpen());
        app.steps("fingerprint");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.isSecureStoreOpen());

        // The fallback leads to the passcode screen, where the passcode set earlier opens the
        // store.
        app.steps("background;wait:2000;foreground;tap:onboarding_fingerprint_fallback");
        assertEquals(EnterPasscodeActivity.class, app.top().getClass());
        app.steps("type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.isSecureStoreOpen());

        // A5: the overflow menu disables it and enables it again
        app.steps("tap:More options;tap:Disable fingerprint sign-in");
        assertFalse(ModelHelper.getCachedPasscodeSettings().isFingerprintAuthSet());
        // Enabling it again asks for a fingerprint, hence the trailing fingerprint step.
        app.steps("tap:More options;tap:Enable fingerprint sign-in;fingerprint");
        assertTrue(ModelHelper.getCachedPasscodeSettings().isFingerprintAuthSet());
    }

    @Test
    public void theFingerprintUnlocksTheStoreAfterThePasscodeChanged() throws Exception {
        // the changed passcode keys the store, and the fingerprint unlocks it with that passcode
        AppDriver app = DeckJobsTest.renderedDemoDeck().steps(SET_PASSCODE + ";fingerprint;tap:More options;tap:Change passcode"
                + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=Efgh456$;tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=Efgh456$;tap:onboarding_passcode_done;background;wait:2000;foreground;fingerprint");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.isSecureStoreOpen());
    }
}
