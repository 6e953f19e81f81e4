/*
 * Runs an OAuth2 authorization-code sign-in in a WebView activity and trades the returned code for
 * a token. authenticate starts the WebView at the authentication URI and then blocks on a
 * one-count latch until the listener's onDismiss releases it. While it waits, the listener's
 * onNavigationStart watches for the client's redirect URL and stores either the code or an error
 * in single-element arrays that the waiting thread reads afterwards. closeWebView is used by both
 * the listener and cancelAuthentication to end the WebView through the current foreground
 * activity. The certificate provider is handed to WebViewAuth only for the length of one flow.
 */
package com.sap.cloud.mobile.foundation.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sap.cloud.mobile.foundation.model.AbstractOAuthClient;
import com.sap.cloud.mobile.foundation.model.OAuthConfig;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

/**
 * This is the default implementation of {@link OAuth2Processor} providing OAuth2 Authorization Code Grant Flow
 * in a UI WebView.
 */
public class OAuth2WebViewProcessor extends OAuth2Processor {

    /**
     * Stays null unless a constructor taking a provider is used; it is published to WebViewAuth
     * only while authenticate waits.
     */
    private CertificateProvider certificateProvider = null;
    /**
     * Passed into the WebView start intent; it stays null for constructors that do not take it.
     */
    private IBackPress iBackPress;

    /**
     * Construct a {@link OAuth2WebViewProcessor} with the given OAuth2 configuration.
     *
     * @param configuration OAuth2Configuration object specifying the OAuth2 configuration.
     */
    @Deprecated
    public OAuth2WebViewProcessor(OAuth2Configuration configuration) {
        super(configuration);
    }

    @Deprecated
    public OAuth2WebViewProcessor(OAuth2Configuration configuration,
                                  IBackPress iBackPress) {
        super(configuration);
        this.iBackPress = iBackPress;
    }

    /**
     * Construct a {@link OAuth2WebViewProcessor} with the given OAuth2 configuration and OkHttpClient.
     *
     * @param configuration OAuth2Configuration object specifying the OAuth2 configuration.
     * @param okHttpClient  OkHttpClient to be used to obtain OAuth tokens.
     */
    @Deprecated
    public OAuth2WebViewProcessor(OAuth2Configuration configuration, OkHttpClient okHttpClient) {
        super(configuration, okHttpClient);
    }

    /**
     * Construct a {@link OAuth2WebViewProcessor} with the given OAuth2 configuration and CertificateProvider
     * for use in mutual TLS authentication.
     *
     * @param oAuthConfig         OAuth2Configuration object specifying the OAuth2 configuration.
     * @param certificateProvider CertificateProvider that supplies the certificate for use in mutual TLS authentication
     */
    public OAuth2WebViewProcessor(OAuthConfig oAuthConfig,
                                  AbstractOAuthClient oAuthClient,
                                  OkHttpClient okHttpClient,
                                  CertificateProvider certificateProvider,
                                  IBackPress iBackPress) {
        super(oAuthConfig, oAuthClient, okHttpClient);
        this.certificateProvider = certificateProvider;
        this.iBackPress = iBackPress;
    }

    @Deprecated
    public OAuth2WebViewProcessor(OAuth2Configuration configuration,
                                  CertificateProvider certificateProvider) {
        // Chaining to the one-argument constructor means only the configuration reaches the
        // superclass, so the OkHttpClient is whatever that superclass constructor chooses.
        this(configuration);
        this.certificateProvider = certificateProvider;
    }

    @Deprecated
    public OAuth2WebViewProcessor(OAuth2Configuration configuration,
                                  CertificateProvider certificateProvider,
                                  IBackPress iBackPress) {
        this(configuration);
        this.certificateProvider = certificateProvider;
        this.iBackPress = iBackPress;
    }

    @Deprecated
    public OAuth2WebViewProcessor(OAuth2Configuration configuration, CertificateProvider certificateProvider, OkHttpClient okHttpClient) {
        super(configuration, okHttpClient);
        this.certificateProvider = certificateProvider;
    }

    /**
     * Construct a {@link OAuth2WebViewProcessor} with the given OAuth2 configuration.
     *
     * @param oAuthConfig OAuth2Configuration object specifying the OAuth2 configuration.
     */
    public OAuth2WebViewProcessor(OAuthConfig oAuthConfig) {
        super(oAuthConfig);
    }

    public OAuth2WebViewProcessor(OAuthConfig oAuthConfig, AbstractOAuthClient oAuthClient) {
        // Each shorter OAuthConfig constructor fills the missing arguments with null and ends at
        // the five-argument constructor.
        this(oAuthConfig, oAuthClient, null);
    }

    public OAuth2WebViewProcessor(OAuthConfig oAuthConfig, AbstractOAuthClient oAuthClient, OkHttpClient okHttpClient) {
        this(oAuthConfig, oAuthClient, okHttpClient, null);
    }

    public OAuth2WebViewProcessor(OAuthConfig oAuthConfig,
                                  AbstractOAuthClient oAuthClient,
                                  OkHttpClient okHttpClient,
                                  CertificateProvider certificateProvider) {
        this(oAuthConfig, oAuthClient, okHttpClient, certificateProvider, null);
    }

    @Override
    public OAuth2Token authenticate() throws IOException {
        // The latch await below blocks the calling thread, so the call is first guarded by a
        // worker-thread check.
        ThreadSafety.checkWorker();
        // Only onDismiss counts this latch down, so the wait ends when the WebView is dismissed,
        // not when a code arrives.
        final CountDownLatch waitForCallback = new CountDownLatch(1);
        Activity activity = AppLifecycleCallbackHandler.getInstance().getActivity();
        if (activity == null) {
            logger.warn("Foreground activity is not available; Cannot show UI to authenticate.");
            throw new IOException("No foreground activity to show UI");
        }
        if (!AuthenticationUiCallbackManager.allowShowingUiToAuthenticate()) {
            logger.debug("AuthenticationUiCallback did not allow showing UI to authenticate the user.");
            throw new IOException("AuthenticationUiCallback did not allow showing UI to authenticate the user.");
        }
        // Single-element arrays let the anonymous listener write results, because it can only
        // capture effectively final locals; they are read only after the latch opens.
        final String[] code = new String[1];
        final OAuth2Exception[] oAuth2Exceptions = new OAuth2Exception[1];

        WebViewAuth.setCertificateProvider(certificateProvider);
        WebViewActivity.WebViewListener webViewListener = new WebViewActivity.WebViewListener() {

            public boolean shouldOverrideUrlLoading(final Uri parsedUrl) {
                return false;
            }

            public void onNavigationStart(final Uri uri) {
                if (uri != null && uri.toString().startsWith(oAuthClient.getRedirectURL())) {
                    logger.debug("OAuth2 redirect URI found");
                    code[0] = uri.getQueryParameter("code");
                    // Closing the WebView does not end the wait by itself; the wait ends only when
                    // onDismiss runs.
                    if (code[0] != null) {
                        closeWebView();
                    } else {
                        String error = uri.getQueryParameter("error");
                        // With neither code nor error on the redirect, nothing is recorded and the
                        // WebView stays open.
                        if (error != null) {
                            logger.error("Authorization failed with error {}", error);
                            String description = uri.getQueryParameter("error_description");
                            String errorUri = uri.getQueryParameter("error_uri");
                            String state = uri.getQueryParameter("state");
                            oAuth2Exceptions[0] = new OAuth2Exception(error, description, errorUri, state);
                            closeWebView();
                        }
                    }
                }
            }

            public void onDismiss() {
                waitForCallback.countDown();
            }

        };

        // The listener travels with the start intent, so the WebView activity reports navigation
        // and dismissal back to this call.
        activity.startActivity(WebViewActivity.createStartIntent(activity, getAuthenticationUri(), webViewListener, iBackPress));

        try {
            waitForCallback.await();
        } catch (InterruptedException e) {
            logger.error("Interrupted while waiting for WebView: " + e.getMessage(), e);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for WebView", e);
        } finally {
            // Clearing in finally removes the provider on every exit, including an interrupt, so
            // it does not leak into a later WebView flow.
            WebViewAuth.setCertificateProvider(null);
        }

        // An error reported by the redirect takes precedence and is rethrown as the
        // OAuth2Exception built from its error, description, URI and state parameters.
        if (oAuth2Exceptions[0] != null) {
            throw oAuth2Exceptions[0];
        }

        // No code and no error means the WebView was dismissed before any matching redirect
        // arrived, for example by the user or by cancelAuthentication.
        if (code[0] == null) {
            logger.error("Authorization flow canceled by user");
            throw new IOException("Authorization flow canceled by user");
        }

        return  requestToken(code[0]);
    }

    @Override
    public void cancelAuthentication() {
        // Closing the WebView leads authenticate to the canceled-by-user IOException once
        // dismissal releases its latch.
        closeWebView();
    }

    private void closeWebView() {
        Activity activity = AppLifecycleCallbackHandler.getInstance().getActivity();
        if (activity != null) {
            // If the WebView itself is in the foreground, it is finished directly; the finish
            // intent is still sent either way.
            if (activity instanceof WebViewActivity) {
                ((WebViewActivity)activity).finishWebview();
            }
            Intent intent = WebViewActivity.createFinishIntent(activity);
            activity.startActivity(intent);
        } else {
            // With no activity available, nothing is closed, so this call does not shorten a
            // pending wait.
            logger.warn("Foreground activity is not available.");
        }
    }
}
