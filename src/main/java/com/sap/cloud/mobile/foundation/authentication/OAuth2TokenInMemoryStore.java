package com.sap.cloud.mobile.foundation.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

/**
 * Keeps tokens in memory, one per scheme, host and port of the request URL.
 */
public class OAuth2TokenInMemoryStore implements OAuth2TokenStore {

    private final Map<String, OAuth2Token> mTokens = new ConcurrentHashMap<>();

    @Nullable
    @Override
    public OAuth2Token getToken(@NonNull String url) {
        return mTokens.get(key(url));
    }

    @Override
    public void storeToken(@NonNull OAuth2Token token, @NonNull String url) {
        mTokens.put(key(url), token);
    }

    @Override
    public void deleteToken(@NonNull String url) {
        mTokens.remove(key(url));
    }

    private static String key(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl == null ? url : httpUrl.scheme() + "://" + httpUrl.host() + ":" + httpUrl.port();
    }
}
