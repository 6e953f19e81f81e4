package com.sap.cloud.mobile.foundation.authentication;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * The error an OAuth 2.0 authorization server redirected back with (RFC 6749 section 4.1.2.1).
 */
public class OAuth2Exception extends IOException {

    private final String mError;
    private final String mErrorDescription;
    private final String mErrorUri;
    private final String mState;

    public OAuth2Exception(String error, @Nullable String errorDescription, @Nullable String errorUri,
                           @Nullable String state) {
        super(errorDescription != null ? error + ": " + errorDescription : error);
        mError = error;
        mErrorDescription = errorDescription;
        mErrorUri = errorUri;
        mState = state;
    }

    public String getError() {
        return mError;
    }

    @Nullable
    public String getErrorDescription() {
        return mErrorDescription;
    }

    @Nullable
    public String getErrorUri() {
        return mErrorUri;
    }

    @Nullable
    public String getState() {
        return mState;
    }
}
