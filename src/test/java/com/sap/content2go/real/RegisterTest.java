package com.sap.content2go.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/** A2 against the server: register by typed server URL, e-mail discovery or registration link, sign in, policies. */
@RunWith(HostRunner.class)
public class RegisterTest {

    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void typedServerUrlSignsInAppliesThePasscodePolicyAndOpensTheDeck() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = AppDriver.start().steps(RealMode.typeServer(server) + ";tap:email_sign_in_button;until:onboarding_passcode_input");
        assertEquals(SetPasscodeActivity.class, app.top().getClass());
        // the server's policy asks for at least 6 characters
        app.steps("type:onboarding_passcode_input=1357;tap:Done");
        assertEquals(SetPasscodeActivity.class, app.top().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Enter a new passcode."));
        app.steps(RealMode.setPasscode());
        assertEquals(DeckActivity.class, app.top().getClass());
        String state = server.stateJson();
        assertTrue(state, state.contains("\"pkce\": true") && state.contains("\"pushToken\""));
    }

    @Test
    public void emailDiscoveryRegisters() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;type:field_email_or_server_url=pat@example.com;"
                + "tap:email_sign_in_button;until:onboarding_passcode_input;" + RealMode.setPasscode());
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(server.stateJson().contains("\"pushRegistration\""));
    }

    @Test
    public void registrationLinkRegisters() throws Exception {
        CardServer server = AppDriver.startServer("0");
        AppDriver app = AppDriver.start().steps("tap:Continue;tap:Agree;type:field_email_or_server_url="
                + server.registrationLink() + ";tap:email_sign_in_button;" + RealMode.setPasscode());
        assertEquals(DeckActivity.class, app.top().getClass());
        assertTrue(server.stateJson().contains("\"pushRegistration\""));
    }
}
