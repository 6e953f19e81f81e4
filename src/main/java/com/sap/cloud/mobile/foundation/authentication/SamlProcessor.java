package com.sap.cloud.mobile.foundation.authentication;

import java.io.IOException;

/**
 * Runs a SAML sign-in, after which the session cookies authenticate the requests.
 */
public interface SamlProcessor {

    /**
     * Signs the user in; blocks until done.
     *
     * @throws IOException if the sign-in fails or is cancelled
     */
    void authenticate() throws IOException;

    /**
     * Cancels a running sign-in.
     */
    void cancelAuthentication();
}
