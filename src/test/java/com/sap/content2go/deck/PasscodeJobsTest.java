/*
 * Exercises the demo deck's passcode features through AppDriver steps. demoWithPasscode renders
 * the deck, sets PASSCODE from the overflow menu with an entry and a confirmation, and checks that
 * the cached settings record it. The tests then background the app for 2000 ms and bring it back
 * so that unlock is asked for. They enter wrong and right passcodes, go past the retry limit,
 * change the passcode and exit the demo. Each step's effect is checked on the top activity and on
 * ModelHelper's secure store and onboarding state.
 */
package com.sap.content2go.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.controller.ConfigurationActivity;
import com.sap.content2go.model.ModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/** A5, A15, A16, A17 in demo mode: the overflow menu's passcode items, unlock, exit demo. */
@RunWith(HostRunner.class)
public class PasscodeJobsTest {

    private static final String PASSCODE = "Abcd123$";

    private static AppDriver demoWithPasscode() throws Exception {
        AppDriver app = DeckJobsTest.renderedDemoDeck();
        // The passcode is typed twice, once to set it and once to confirm it, before the deck
        // returns.
        app.steps("tap:More options;tap:Set passcode"
                + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.getCachedPasscodeSettings().isPasscodeSet());
        return app;
    }

    @Test
    public void theSetPasscodeUnlocksTheAppWhenItReturnsAndAWrongOneIsRefused() throws Exception {
        AppDriver app = demoWithPasscode();
        // After 2000 ms in the background the secure store must be closed, and returning must show
        // the unlock screen.
        app.steps("background;wait:2000");
        assertFalse(ModelHelper.isSecureStoreOpen());
        app.steps("foreground");
        assertEquals(EnterPasscodeActivity.class, app.top().getClass());

        // A wrong passcode leaves the unlock screen on top and the store closed.
        app.steps("type:onboarding_passcode_input=Wrong999$;tap:onboarding_passcode_done");
        assertEquals(EnterPasscodeActivity.class, app.top().getClass());
        assertFalse(ModelHelper.isSecureStoreOpen());

        app.steps("type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.isSecureStoreOpen());

        // cancelling the unlock closes the task
        app.steps("background;wait:2000;foreground;back");
        assertNull(app.top());
    }

    @Test
    public void aWrongPasscodeBeyondThePolicysRetryLimitResetsTheApp() throws Exception {
        AppDriver app = demoWithPasscode();
        app.steps("background;wait:2000;foreground");
        // the demo policy allows 3 retries: the 4th wrong passcode in a row resets the app
        for (int i = 0; i < 3; i++) {
            app.steps("type:onboarding_passcode_input=Wrong999$;tap:onboarding_passcode_done");
            assertEquals(EnterPasscodeActivity.class, app.top().getClass());
        }
        // The fourth wrong entry must show the reset message; OK then returns to configuration and
        // the app is no longer onboarded.
        app.steps("type:onboarding_passcode_input=Wrong999$;tap:onboarding_passcode_done");
        assertTrue(app.texts().toString(), app.texts().contains("Too many attempts"));
        app.steps("tap:OK");
        assertEquals(ConfigurationActivity.class, app.top().getClass());
        assertFalse(ModelHelper.isOnboarded());
    }

    @Test
    public void thePasscodeChangesAndExitDemoStartsTheAppAfresh() throws Exception {
        AppDriver app = demoWithPasscode();
        // The current passcode comes first, then the new one twice as entry and confirmation.
        app.steps("tap:More options;tap:Change passcode"
                + ";type:onboarding_passcode_input=" + PASSCODE + ";tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=Efgh456$;tap:onboarding_passcode_done"
                + ";type:onboarding_passcode_input=Efgh456$;tap:onboarding_passcode_done");
        assertEquals(DeckActivity.class, app.top().getClass());
        // Reopening the store with the new passcode checks the change; the test fails if that call
        // throws.
        ModelHelper.closeSecureStore();
        ModelHelper.openSecureStore("Efgh456$".toCharArray());

        // Exiting the demo after confirming must return to the first onboarding screen with its
        // Continue button.
        app.steps("tap:More options;tap:Exit demo;tap:OK");
        assertEquals(ConfigurationActivity.class, app.top().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Continue"));
        assertFalse(ModelHelper.isOnboarded());
    }
}
