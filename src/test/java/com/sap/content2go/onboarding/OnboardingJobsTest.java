package com.sap.content2go.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.model.ModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/** A2: the license, demo mode and the passcode that its policies leave to the user. */
@RunWith(HostRunner.class)
public class OnboardingJobsTest {

    @Test
    public void aDeclinedLicenseKeepsTheAppOut() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Decline");
        assertTrue(app.texts().toString(), app.texts().contains("OK"));
        app.steps("tap:OK");
        assertNull(app.top());
        assertFalse(ModelHelper.isOnboarded());
    }

    @Test
    public void demoNeedsNoPasscodeAndASkippedPasscodeLeavesTheStoreOnItsDefaultKey() throws Exception {
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;tap:Try the demo");
        // demo mode has no client policies: no passcode is required, the deck opens with the store open
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(ModelHelper.isInDemoMode());
        assertTrue(ModelHelper.isSecureStoreOpen());
        assertFalse(ModelHelper.getCachedPasscodeSettings().isPasscodeSet());

        app.steps("tap:More options;tap:Set passcode;tap:Skip");
        assertEquals(DeckActivity.class, app.top().getClass());
        assertFalse(ModelHelper.getCachedPasscodeSettings().isPasscodeSet());
        assertTrue(ModelHelper.isSecureStoreOpen());
    }
}
