package com.sap.content2go.real;

import android.view.View;
import com.sap.content2go.AppDriver;
import com.sap.content2go.R;
import stubs.server.CardServer;

/** The user's steps that real-mode job tests share: accept the license, register and set a passcode. */
final class RealMode {
    static final String CLIENT_ID = "cards-sample-client";
    static final String PASSCODE = "135790";

    private RealMode() {
    }

    /** Accepts the license and types the server's URL, client id, OAuth endpoint and redirect URL. */
    static String typeServer(CardServer server) {
        return "tap:Continue;tap:Agree;type:field_email_or_server_url=" + server.baseUrl()
                + ";type:field_client_id=" + CLIENT_ID + ";type:field_oauth_endpoint=" + server.baseUrl()
                + ";type:field_redirect_url=" + server.baseUrl() + "/oauth2/redirect";
    }

    /** Creates the passcode (entered twice) on the screen that registration leads to. */
    static String setPasscode() {
        return "type:onboarding_passcode_input=" + PASSCODE + ";tap:Done;type:onboarding_passcode_input=" + PASSCODE
                + ";tap:Done;until:sd_main_fab";
    }

    /** Starts the app and registers it with the server by its typed URL; the deck opens. */
    static AppDriver registered(CardServer server) throws Exception {
        return AppDriver.start().steps(typeServer(server) + ";tap:email_sign_in_button;until:onboarding_passcode_input;"
                + setPasscode());
    }

    /** Registers, then waits until the rendering queue has rendered the server's deck. */
    static AppDriver renderedDeck(CardServer server) throws Exception {
        AppDriver app = registered(server);
        if (!app.waitFor(() -> app.top().findViewById(R.id.progress_rendering).getVisibility() != View.VISIBLE, 90000)) {
            throw new AssertionError("rendering did not finish");
        }
        return app;
    }
}
