package com.sap.content2go.real;

import static org.junit.Assert.assertTrue;

import com.sap.content2go.AppDriver;
import com.sap.content2go.model.SharedPrefsUtils;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/** A6 against the server: the lock period from the client policies locks a deck that has not connected for longer. */
@RunWith(HostRunner.class)
public class LockPolicyTest {

    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void deckLocksAfterThePolicysDisconnectedPeriod() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = RealMode.registered(server);
        // the server is gone, and the last connection was 8 days ago (the policy's lock period is 7 days)
        CardServer.stop();
        SharedPrefsUtils.setLastConnectedTimestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        app.steps("background;foreground");
        assertTrue(app.texts().toString(), app.texts().contains(
                "The app has not connected to the server for 7 days and is locked. Connect to the server to unlock it."));
    }
}
