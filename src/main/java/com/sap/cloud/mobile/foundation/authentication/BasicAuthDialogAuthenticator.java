/*
 * Answers an HTTP Basic challenge by pausing the OkHttp worker thread until the user enters
 * credentials on a separate screen, then repeats the request with an Authorization header.
 * authenticate finds a Basic challenge, checks that a foreground activity exists and that the
 * application allows sign-in UI, starts the screen with a callback, and waits on a one-shot latch
 * that the callback releases. A null username is read as a cancel.
 */
package com.sap.cloud.mobile.foundation.authentication;

import android.app.Activity;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OkHttp {@link Authenticator} that answers a server's Basic challenge ({@code 401} with
 * {@code WWW-Authenticate: Basic}) by asking the user for credentials in {@link BasicAuthActivity},
 * then sends the request again with them. When the user cancels, or no screen can be shown, the
 * {@code 401} response stays.
 */
public class BasicAuthDialogAuthenticator implements Authenticator {

    private static final Logger sLogger = LoggerFactory.getLogger(BasicAuthDialogAuthenticator.class);

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Challenge basic = null;
        // There is no break, so with several Basic challenges the last one wins and its charset is
        // used for encoding.
        for (Challenge challenge : response.challenges()) {
            if ("Basic".equalsIgnoreCase(challenge.scheme())) {
                basic = challenge;
            }
        }
        // Returning null tells OkHttp to stop and hand the 401 to the caller, so other schemes are
        // left alone.
        if (basic == null) {
            return null;
        }
        ThreadSafety.checkWorker();
        Activity activity = AppLifecycleCallbackHandler.getInstance().getActivity();
        if (activity == null || !AppLifecycleCallbackHandler.getInstance().isInForeground()
                || !AuthenticationUiCallbackManager.allowShowingUiToAuthenticate()) {
            sLogger.warn("No foreground activity may show the basic authentication screen.");
            return null;
        }
        // The latch also publishes the callback's writes: array values set before countDown are
        // visible once await returns.
        final CountDownLatch answered = new CountDownLatch(1);
        final String[] credentials = new String[2];
        activity.startActivity(BasicAuthActivity.createStartIntent(activity, (username, password) -> {
            credentials[0] = username;
            credentials[1] = password;
            answered.countDown();
        }));
        try {
            // Blocks this worker thread, with no timeout, until the callback runs.
            answered.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, then fails the call as an
            // I/O error.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the user's credentials", e);
        }
        if (credentials[0] == null) {
            sLogger.debug("Basic authentication cancelled by the user.");
            return null;
        }
        // header() replaces any Authorization already on the request, so a retry after wrong
        // credentials carries only the new pair.
        return response.request().newBuilder()
                .header("Authorization", Credentials.basic(credentials[0], credentials[1], basic.charset()))
                .build();
    }
}
