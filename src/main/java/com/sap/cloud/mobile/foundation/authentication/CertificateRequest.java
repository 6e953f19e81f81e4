package com.sap.cloud.mobile.foundation.authentication;

import android.webkit.ClientCertRequest;

import androidx.annotation.NonNull;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A server's request for a client certificate, seen by a sign-in web view.
 */
public class CertificateRequest {

    private final ClientCertRequest mRequest;

    public CertificateRequest(@NonNull ClientCertRequest request) {
        mRequest = request;
    }

    @NonNull
    public String getHost() {
        return mRequest.getHost();
    }

    public int getPort() {
        return mRequest.getPort();
    }

    /**
     * Answers with the given key and certificate chain.
     */
    public void proceed(@NonNull PrivateKey privateKey, @NonNull X509Certificate[] chain) {
        mRequest.proceed(privateKey, chain);
    }

    /**
     * Answers without a certificate for now; the server may ask again.
     */
    public void ignore() {
        mRequest.ignore();
    }

    /**
     * Answers without a certificate, and the web view does not ask again for this host.
     */
    public void cancel() {
        mRequest.cancel();
    }
}
