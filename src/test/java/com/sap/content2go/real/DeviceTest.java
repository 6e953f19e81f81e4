package com.sap.content2go.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.content2go.AppDriver;
import com.sap.content2go.controller.ConfigurationActivity;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/** B6 / A17 against the server: the log that the policies enable is uploaded as the app goes to the background; reset unregisters. */
@RunWith(HostRunner.class)
public class DeviceTest {

    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void logUploadedInTheBackgroundThenResetUnregisters() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = RealMode.registered(server).steps("background;wait:3000");
        // the policies' log settings turned the log on; going to the background uploads it
        String state = server.stateJson();
        assertTrue(state, Pattern.compile("\"logUploads\": \\[\\s*\\{[^}]*\"start\": \"#[^\"]*#[A-Z]+##com\\.sap\\.content2go\\.")
                .matcher(state).find());

        app.steps("foreground;tap:More options;tap:Reset app;tap:OK;wait:3000");
        state = server.stateJson();
        assertTrue(state, state.contains("\"registered\": false"));
        // the app starts afresh: onboarding
        assertEquals(ConfigurationActivity.class, app.top().getClass());
    }
}
