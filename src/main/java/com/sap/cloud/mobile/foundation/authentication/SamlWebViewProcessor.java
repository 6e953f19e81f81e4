package com.sap.cloud.mobile.foundation.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the default implementation of {@link SamlProcessor} providing SAML authentication in a UI WebView.
 */
public class SamlWebViewProcessor implements SamlProcessor {

    private static Logger sLogger = LoggerFactory.getLogger(SamlWebViewProcessor.class);

    /**
     * authenticate reads the auth and finish URLs from this, so it must be non-null by then.
     */
    private SamlConfiguration samlConfiguration;
    private CertificateProvider certificateProvider;
    private IBackPress iBackPress;

    /**
     * Construct a {@link SamlWebViewProcessor} with the given SAML configuration.
     *
     * @param samlConfiguration SamlConfiguration object specifying the SAML configuration.
     */
    public SamlWebViewProcessor(SamlConfiguration samlConfiguration) {
        this.samlConfiguration = samlConfiguration;
    }

    /**
     * Construct a {@link SamlWebViewProcessor} with the given SAML configuration.
     *
     * @param samlConfiguration SamlConfiguration object specifying the SAML configuration.
     * @param iBackPress can be done by client application.
     */
    public SamlWebViewProcessor(SamlConfiguration samlConfiguration, IBackPress iBackPress) {
        this(samlConfiguration);
        this.iBackPress = iBackPress;
    }

    /**
     * Construct a {@link SamlWebViewProcessor} with a given SAML configuration, and required client certificate for
     * authentication.
     *
     * @param samlConfiguration   SamlConfiguration object specifying the SAML configuration.
     * @param certificateProvider CertificateProvider that supplies the certificate to use to authenticate to the backend.
     */
    public SamlWebViewProcessor(SamlConfiguration samlConfiguration, CertificateProvider certificateProvider) {
        this(samlConfiguration);
        this.certificateProvider = certificateProvider;
    }

    /**
     * Construct a {@link SamlWebViewProcessor} with a given SAML configuration, and required client certificate for
     * authentication.
     *
     * @param samlConfiguration   SamlConfiguration object specifying the SAML configuration.
     * @param certificateProvider CertificateProvider that supplies the certificate to use to authenticate to the backend.
     * @param iBackPress can be done by client application.
     */
    public SamlWebViewProcessor(SamlConfiguration samlConfiguration,
                                CertificateProvider certificateProvider,
                                IBackPress iBackPress) {
        this(samlConfiguration);
        this.certificateProvider = certificateProvider;
        this.iBackPress = iBackPress;
    }

    /**
     * Construct a {@link SamlWebViewProcessor} with the given SAML configuration.
     *
     * @param settingsParameters Application specific settings parameters.
     */
    public SamlWebViewProcessor(SettingsParameters settingsParameters) {
        this.samlConfiguration = new SamlConfiguration.Builder(settingsParameters).build();
    }

    /**
     * Construct a {@link SamlWebViewProcessor} with the given SAML configuration.
     */
    public SamlWebViewProcessor() {
        this.samlConfiguration = new SamlConfiguration.Builder().build();
    }

    /**
     * Construct a {@link SamlWebViewProcessor} with the given SAML configuration.
     *
     * @param settingsParameters  Application specific settings parameters.
     * @param certificateProvider CertificateProvider that supplies the certificate to use to authenticate to the backend.
     */
    public SamlWebViewProcessor(SettingsParameters settingsParameters, CertificateProvider certificateProvider) {
        this(settingsParameters);
        this.certificateProvider = certificateProvider;
    }

    /**
     * Construct a {@link SamlWebViewProcessor} with the given SAML configuration.
     *
     * @param certificateProvider CertificateProvider that supplies the certificate to use to authenticate to the backend.
     */
    public SamlWebViewProcessor(CertificateProvider certificateProvider) {
        this(SettingsProvider.get(), certificateProvider);
    }

    @Override
    public void authenticate() throws IOException {
        sLogger.debug("SamlWebViewProcessor authenticate");
        ThreadSafety.checkWorker();
        // authenticate blocks on this latch until the WebView reports onDismiss, whichever way it
        // was closed.
        final CountDownLatch waitForDoneCallback = new CountDownLatch(1);
        // This is a one-element array because the anonymous listener can only capture effectively
        // final locals; the listener writes it and this thread reads it after the latch.
        final boolean[] result = new boolean[1];
        result[0] = false;
        Activity activity = AppLifecycleCallbackHandler.getInstance().getActivity();
        // Both a tracked activity and the foreground state are required before any UI is started.
        if (activity == null || !AppLifecycleCallbackHandler.getInstance().isInForeground()) {
            sLogger.warn("Foreground activity is not available; Cannot show UI to authenticate.");
            throw new IOException("No foreground activity to show UI");
        }
        if (!AuthenticationUiCallbackManager.allowShowingUiToAuthenticate()) {
            sLogger.debug("AuthenticationUiCallback did not allow showing UI to authenticate the user.");
            throw new IOException("AuthenticationUiCallback did not allow showing UI to authenticate the user.");
        }

        // The certificate provider is set only for the lifetime of this flow; the finally below
        // resets it to null on every exit path.
        WebViewAuth.setCertificateProvider(certificateProvider);

        WebViewActivity.WebViewListener webViewListener = new WebViewActivity.WebViewListener() {

            @Override
            public boolean shouldOverrideUrlLoading(final Uri parsedUrl) {
                return false;
            }

            @Override
            public void onNavigationStart(final Uri uri) {
                if (uri != null) {
                    HttpUrl httpUrl = HttpUrl.parse(uri.toString());
                    HttpUrl finishHttpUrl = HttpUrl.parse(samlConfiguration.getFinishUrl());
                    // Non-http(s) URLs cannot match the finish URL.
                    if (httpUrl != null && finishHttpUrl != null
                            && handleURL(httpUrl).equals(handleURL(finishHttpUrl))) {
                        sLogger.debug("SAML end URL detected");
                        result[0] = true;
                        closeWebView();
                    }
                }
            }

            @Override
            public void onDismiss() {
                waitForDoneCallback.countDown();
            }
        };

        activity.startActivity(WebViewActivity.createStartIntent(activity, samlConfiguration.getAuthUrl(), webViewListener, iBackPress));

        try {
            waitForDoneCallback.await();
        } catch (InterruptedException e) {
            sLogger.error("Interrupted while waiting for WebView: " + e.getMessage(), e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is restored
            // for callers before converting to IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for WebView", e);
        } finally {
            WebViewAuth.setCertificateProvider(null);
        }

        // Any dismissal without seeing the finish URL, including closing through
        // cancelAuthentication, is reported as cancelled.
        if (!result[0]) {
            sLogger.error("SAML webview flow cancelled");
            throw new IOException("SAML webview flow cancelled");
        }
    }

    @Override
    public void cancelAuthentication() {
        closeWebView();
    }

    /**
     * With no tracked activity nothing is closed here, so a waiting authenticate stays blocked
     * until the WebView is dismissed some other way.
     */
    private void closeWebView() {
        Activity activity = AppLifecycleCallbackHandler.getInstance().getActivity();
        if (activity != null) {
            if (activity instanceof WebViewActivity) {
                ((WebViewActivity)activity).finishWebview();
            }
            Intent intent = WebViewActivity.createFinishIntent(activity);
            activity.startActivity(intent);
        } else {
            sLogger.warn("Foreground activity is not available.");
        }
    }

    /**
     * This reduces a URL to scheme, host, encoded path segments and query parameters, dropping
     * port, user info and fragment. For example, a finish URL on port 8443 matches the same path
     * and query on port 443. For a repeated query name only the first value is kept, and parameter
     * order still matters because the results are compared as strings. Path segments arrive
     * encoded and appendPath encodes them again; both sides go through the same steps, so they
     * stay comparable.
     */
    private String handleURL(HttpUrl url) {
        String root = Uri.parse(url.scheme() + "://" + url.host()).toString();
        Uri.Builder builder = Uri.parse(root).buildUpon();
        for (String segment : url.encodedPathSegments()) {
            builder.appendPath(segment);
        }
        for (String parameter : url.queryParameterNames()) {
            builder.appendQueryParameter(parameter, url.queryParameter(parameter));
        }
        return builder.toString();
    }
}
