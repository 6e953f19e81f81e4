package com.sap.cloud.mobile.foundation.authentication;

import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SilentCallTag;
import com.sap.cloud.mobile.foundation.networking.HttpException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SamlInterceptor} is used to establish a single sign-on session
 * using SAML. You need to add the interceptor to your {@link okhttp3.OkHttpClient} using
 * the following code:
 * <pre>
 *     {
 *         OkHttpClient client = new OkHttpClient.Builder().
 *                  addInterceptor(new SamlInterceptor()).
 *                  build();
 *     }
 * </pre>
 */
public class SamlInterceptor implements Interceptor {

    private static final Logger sLogger = LoggerFactory.getLogger(SamlInterceptor.class);

    private final SamlProcessor processor;

    private volatile Call authenticatingCall;
    private String challengeHeaderName = "com.sap.cloud.security.login"; // Default value
    private String challengeHeaderValue = "login-request"; // Default value
    private final ReentrantLock flowLock = new ReentrantLock();
    /**
     * This is volatile because getters and waiting threads on other threads read it; it is only
     * written while flowLock is held.
     */
    private volatile boolean validSession = false;
    private final ConcurrentLinkedQueue<Call> queuedCalls = new ConcurrentLinkedQueue<>();

    /**
     * This is set only by cloneSilent, before the clone is returned.
     */
    private boolean silent = false;

    /**
     * Initialize a new {@link SamlInterceptor}.
     * @param samlConfiguration the SAML configuration used setup authentication.
     */
    public SamlInterceptor(SamlConfiguration samlConfiguration) {
        processor = new SamlWebViewProcessor(samlConfiguration);
        challengeHeaderName = samlConfiguration.getChallengeHeaderName();
        challengeHeaderValue = samlConfiguration.getChallengeHeaderValue();
    }

    /**
     * Initialize a new {@link SamlInterceptor}.
     * @param samlProcessor processor used to perform SAML authentication.
     */
    public SamlInterceptor(SamlProcessor samlProcessor) {
        processor = samlProcessor;
    }

    /**
     * Initialize a new {@link SamlInterceptor}.
     * @param samlProcessor processor used to perform SAML authentication.
     * @param challengeHeaderName custom SAML challenge-response header.
     * @param challengeHeaderValue value matching the custom SAML challenge-response header name.
     */
    public SamlInterceptor(SamlProcessor samlProcessor, String challengeHeaderName, String challengeHeaderValue) {
        this.processor = samlProcessor;
        this.challengeHeaderName = challengeHeaderName;
        this.challengeHeaderValue = challengeHeaderValue;
    }

    /**
     * Initialize a new {@link SamlInterceptor}.
     * @param settingsParameters Application specific settings parameters.
     */
    public SamlInterceptor(SettingsParameters settingsParameters) {
        this(new SamlWebViewProcessor(settingsParameters));
    }

    /**
     * Initialize a new {@link SamlInterceptor}.
     */
    public SamlInterceptor() {
        this(new SamlWebViewProcessor());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (isChallenge(response)) {        // SAML authentication needed.
            if (response.body() != null) {
                Objects.requireNonNull(response.body()).close(); // Close the body to release connection.
            }
            sLogger.debug("SAML challenge detected");
            performFlow(chain.call());
            // The request is resent exactly once. If no authentication happened, the resend gets
            // the challenge again and fails below.
            response = chain.proceed(chain.request());
        }
        if (response != null && isChallenge(response)) {
            sLogger.debug("Failed to pass SAML challenge.");
            // The challenge response is copied with its status replaced by 401 so the
            // HttpException reports it as unauthorized.
            Response unauthorizedResponse = response.newBuilder().code(HttpURLConnection.HTTP_UNAUTHORIZED).build();
            throw new IOException("Failed to pass SAML challenge.", new HttpException(unauthorizedResponse));
        }
        return response;
    }

    private void performFlow(Call call) throws IOException {
        // Several requests may hit the SAML challenge at the same time. Only one of them authenticates,
        // the others are queued and wait for the lock; once it is released they either proceed with
        // the established session or run the flow again themselves.

        if (flowLock.tryLock()) {
            authenticatingCall = call;
            // The call may still be queued from an earlier wait; taking over the flow removes it.
            queuedCalls.remove(authenticatingCall);
            // This is cleared before authenticating, so waiters woken by the unlock read false
            // unless this attempt completes.
            validSession = false;
            try {
                // In silent mode the lock is taken and released without authenticating, so
                // validSession stays false. Every call waiting on the lock then runs the flow
                // again itself.
                if (call.request().tag(SilentCallTag.class) != null) {
                    // Do not perform SAML webview flow if callTag is Silent
                    return;
                } else {
                    // Do not perform SAML webview flow if this interceptor
                    // has been created with silent option as true.
                    if (!silent) {
                        // If authenticate throws, validSession stays false and the exception
                        // propagates out of intercept for this call.
                        processor.authenticate();
                        validSession = true;
                    }
                }
            } finally {         // On exit, drop lock.
                authenticatingCall = null;
                flowLock.unlock();
            }
        } else {
            queuedCalls.add(call);
            // This blocks until the authenticating call releases the lock. Because the lock is
            // reentrant, the recursive performFlow below gets true from tryLock while this thread
            // still holds it. So a waiting call always becomes the authenticating call, and the
            // two unlocks balance the two acquisitions.
            flowLock.lock();
            try {
                if (!validSession) {
                    // In case the authenticating call finished unauthorized or we have failed the flow for some other reason,
                    // we perform the flow successively again for the current call, firing authentication again. If the
                    // call is cancelled, we fail it immediately.
                    if (!call.isCanceled()) {
                        performFlow(call);
                    } else {
                        queuedCalls.remove(call);
                    }
                } else {
                    // When the queued call is awoken, that means the authenticating call finished in a valid session.
                    // We remove it from the queue and proceed with it as if it was the authenticating call.
                    queuedCalls.remove(call);
                }
            } finally {
                flowLock.unlock();
            }
        }
    }

    private boolean isChallenge(Response response) {
        // OkHttp looks up header names case-insensitively, but the value must match exactly.
        String header = response.header(challengeHeaderName);
        return header != null && header.equals(challengeHeaderValue);
    }

    /** Returns the call currently authenticating the user.
     *
     * @return authenticating call or null if the user is not inside the session establishment process.
     */
    public Call getAuthenticatingCall() {
        return authenticatingCall;
    }

    /** Returns a collection of calls queued for authentication.
     *
     * @return collection of queued calls or an empty collection if no calls are waiting to be authenticated.
     */
    public Collection<Call> getQueuedCalls() {
        // This is a read-only live view, so later queue changes show through it.
        return Collections.unmodifiableCollection(queuedCalls);
    }

    /**
     * Clone the interceptor to suppress SAML webview flow.
     *
     * @return A new interceptor that does not perform SAML webview flow.
     */
    public SamlInterceptor cloneSilent() {
        // The clone shares the processor and header values but has its own lock, session flag and
        // queue. Its calls therefore never wait on, or see the session state of, the original
        // interceptor.
        SamlInterceptor samlInterceptor = new SamlInterceptor(processor, challengeHeaderName, challengeHeaderValue);
        samlInterceptor.silent = true;
        return samlInterceptor;
    }
}
