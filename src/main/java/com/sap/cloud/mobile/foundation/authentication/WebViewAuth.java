package com.sap.cloud.mobile.foundation.authentication;

import android.webkit.ClientCertRequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the certificate provider that the sign-in web view asks when a server wants a client
 * certificate.
 */
public final class WebViewAuth {

    private static volatile CertificateProvider sCertificateProvider = null;

    private WebViewAuth() {
    }

    /**
     * @param provider the provider, or null for none
     */
    public static void setCertificateProvider(@Nullable CertificateProvider provider) {
        sCertificateProvider = provider;
    }

    @Nullable
    public static CertificateProvider getCertificateProvider() {
        return sCertificateProvider;
    }

    /**
     * Hands the web view's certificate request to the provider; without one the request is
     * cancelled.
     */
    static void onReceivedClientCertRequest(@NonNull ClientCertRequest request) {
        CertificateProvider provider = sCertificateProvider;
        if (provider == null) {
            request.cancel();
        } else {
            provider.onCertificateRequest(new CertificateRequest(request));
        }
    }
}
