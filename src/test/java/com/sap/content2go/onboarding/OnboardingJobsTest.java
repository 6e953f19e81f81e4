package com.sap.content2go.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.cloud.mobile.onboarding.eula.EULAScreenActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckActivity;
import com.sap.content2go.model.ModelHelper;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.HostRunner;

/**
 * A2 (and A5's CCSL item): the license (and the cross-border terms before it in China), demo mode and the passcode
 * that its policies leave to the user.
 */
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
    public void inTheChineseTimeZoneTheCrossBorderTermsComeBeforeTheLicense() throws Exception {
        TimeZone home = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            AppDriver app = AppDriver.start().steps("tap:Continue");
            assertEquals(EULAScreenActivity.class, app.top().getClass());
            assertTrue(app.texts().toString(), app.texts().contains("Cross-border data transfer"));
            app.steps("tap:Agree");
            assertTrue(app.texts().toString(), app.texts().contains("End user license agreement"));
            app.steps("tap:Agree;tap:Try the demo");
            assertEquals(DeckActivity.class, app.top().getClass());
            app.steps("tap:More options;tap:Cross-border data transfer");
            assertEquals(EULAScreenActivity.class, app.top().getClass());
        } finally {
            TimeZone.setDefault(home);
        }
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

        // back leaves the app: the launcher's deck that onboarding replaced is gone from the task
        app.steps("back");
        assertNull(app.top());
    }
}
