package com.sap.content2go.real;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.content2go.AppDriver;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/**
 * A6 against the server: the lock period from the client policies locks a deck that has not connected for longer, and
 * after the wipe period the deck counts down and resets the app.
 */
@RunWith(HostRunner.class)
public class LockPolicyTest {

    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void deckLocksAfterThePolicysDisconnectedPeriod() throws Exception {
        // the last connection was 8 days ago (the policy's lock period is 7 days)
        AppDriver app = returnsAfterDaysOffline(8);
        assertTrue(app.texts().toString(), app.texts().contains(
                "The app has not connected to the server for 7 days and is locked. Connect to the server to unlock it."));
    }

    @Test
    public void deckWipesItselfAfterThePolicysWipePeriod() throws Exception {
        // the last connection was 31 days ago (the policy's wipe period is 30 days): a countdown, then the reset
        AppDriver app = returnsAfterDaysOffline(31).steps("wait:2000");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(
                text -> text.startsWith("The app has not connected to the server for 30 days. All data will be deleted in")));
        app.steps("wait:15000");
        assertFalse(ModelHelper.isOnboarded());
    }

    /** Registers, then the server is gone and the app returns to the foreground that many days after its last connection. */
    private static AppDriver returnsAfterDaysOffline(int days) throws Exception {
        AppDriver app = RealMode.registered(AppDriver.startServer("0"));
        CardServer.stop();
        SharedPrefsUtils.setLastConnectedTimestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        return app.steps("background;foreground");
    }
}
