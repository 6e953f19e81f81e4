package com.sap.cloud.mobile.foundation.authentication;

import androidx.annotation.NonNull;

/**
 * Supplies the client certificate a server asks for during mutual TLS sign-in.
 */
public interface CertificateProvider {

    /**
     * Answers {@code request} with {@link CertificateRequest#proceed} or {@link CertificateRequest#ignore()}.
     */
    void onCertificateRequest(@NonNull CertificateRequest request);

    /**
     * Forgets the certificate chosen for {@code host}:{@code port}.
     */
    void clear(@NonNull String host, int port);

    /**
     * Forgets all chosen certificates.
     */
    void clear();
}
