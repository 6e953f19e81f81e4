package com.sap.cloud.mobile.foundation.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps OAuth2 tokens by the URL they are used for.
 */
public interface OAuth2TokenStore {

    /**
     * @param url the request URL
     * @return the token for {@code url}, or null
     */
    @Nullable
    OAuth2Token getToken(@NonNull String url);

    /**
     * Stores {@code token} for {@code url}.
     */
    void storeToken(@NonNull OAuth2Token token, @NonNull String url);

    /**
     * Removes the token for {@code url}.
     */
    void deleteToken(@NonNull String url);
}
