/*
 * Stores OAuth2 tokens through the encrypter, keyed by the host part of each URL. URLs that differ
 * only in scheme, port or path therefore share one stored token.
 */
package com.sap.content2go.model;

import android.net.Uri;

import com.sap.cloud.mobile.foundation.authentication.OAuth2Token;
import com.sap.cloud.mobile.foundation.authentication.OAuth2TokenStore;
import com.sap.content2go.encryption.OAuth2TokenEncrypter;

public class OAuth2TokenPersistentStore implements OAuth2TokenStore {

    @Override
    public void storeToken(OAuth2Token token, String url) {
        OAuth2TokenEncrypter.storeOauthTokens(token, getHostName(url));
    }

    @Override
    public OAuth2Token getToken(String url) {
        return OAuth2TokenEncrypter.retrieveOauthTokens(getHostName(url));
    }

    @Override
    public void deleteToken(String url) {
        OAuth2TokenEncrypter.deleteOauthTokens(getHostName(url));
    }

    private String getHostName(String url) {
        return Uri.parse(url).getHost();
    }
}
