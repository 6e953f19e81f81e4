/*
 * Registers the app against a live card server that each test starts and that is stopped after
 * every test. The registration is driven through semicolon-separated step scripts (tap:, type:,
 * until:) run by AppDriver. Each test checks which activity ends on top and what the server's
 * stateJson() record holds. The sign-in paths covered are a typed server URL, an e-mail address, a
 * registration link, and a server entry with a wrong OAuth endpoint.
 */
package com.sap.content2go.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeActivity;
import com.sap.content2go.AppDriver;
import com.sap.content2go.deck.DeckActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;
import stubs.server.CardServer;

/**
 * A2 against the server: register by typed server URL, e-mail discovery or registration link, sign in, policies; a
 * rejected entry is not used.
 */
@RunWith(HostRunner.class)
public class RegisterTest {

    /**
     * JUnit runs this after every test, even a failed one, so a test's server does not outlive it.
     */
    @After
    public void stopServer() {
        CardServer.stop();
    }

    @Test
    public void typedServerUrlSignsInAppliesThePasscodePolicyAndOpensTheDeck() throws Exception {
        // The returned server handle is needed later, both to type its address into the app and to
        // read its state.
        CardServer server = AppDriver.startServer("0");
        // The until: step holds the script until the passcode input exists, so the assertion below
        // does not race the sign-in.
        AppDriver app = AppDriver.start().steps(RealMode.typeServer(server) + ";tap:email_sign_in_button;until:onboarding_passcode_input");
        assertEquals(SetPasscodeActivity.class, app.top().getClass());
        // the server's policy asks for at least 6 characters
        app.steps("type:onboarding_passcode_input=1357;tap:Done");
        // The four-character passcode "1357" falls short of the server's minimum, so the
        // set-passcode screen stays on top and asks again.
        assertEquals(SetPasscodeActivity.class, app.top().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Enter a new passcode."));
        app.steps(RealMode.setPasscode());
        assertEquals(DeckActivity.class, app.top().getClass());
        // The state is read once so the failure message shows exactly the text that was checked.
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

    @Test
    public void aRejectedOauthEndpointLeavesTheTypedServerUnused() throws Exception {
        // The server is started by hand rather than through AppDriver, so flags such as --no-oauth
        // can be passed, and useTrustStore is then called on it.
        CardServer server = CardServer.start("--port", "0", "--no-oauth");
        server.useTrustStore();
        // a mistyped server fails to register; the corrected one comes with a mistyped OAuth endpoint
        AppDriver app = AppDriver.start().steps(RealMode.typeServer(server)
                + ";type:field_email_or_server_url=https://localhost:1;tap:email_sign_in_button;until:OK;tap:OK"
                + ";type:field_email_or_server_url=" + server.baseUrl()
                + ";type:field_oauth_endpoint=http://localhost;tap:email_sign_in_button;tap:OK;background");
        // the scheduler runs the background download
        app.runJob(1);
        app.runJob(2);
        // waitFor gives false when the condition stays unmet for 5000 ms. The test passes only if
        // no /v7/deck request reaches the server, which proves the rejected entry was never used.
        assertFalse(app.waitFor(() -> server.stateJson().contains("/v7/deck"), 5000));
    }
}
