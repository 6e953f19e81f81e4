package com.sap.cloud.mobile.foundation.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth 2.0 token as the token endpoint answers it (RFC 6749 section 5.1): the access token,
 * its type, lifetime and scope, and the optional refresh token. {@link #toString()} gives the
 * same JSON form back.
 */
public class OAuth2Token implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String EXPIRES_IN = "expires_in";
    private static final String SCOPE = "scope";
    private static final String CREATED_AT = "created_at";

    @NonNull
    private final String mAccessToken;
    @Nullable
    private final String mRefreshToken;
    @Nullable
    private final String mTokenType;
    private final long mExpiresIn;
    @Nullable
    private final String mScope;
    private final long mCreatedAt;

    private OAuth2Token(Builder builder) {
        mAccessToken = builder.mAccessToken;
        mRefreshToken = builder.mRefreshToken;
        mTokenType = builder.mTokenType;
        mExpiresIn = builder.mExpiresIn;
        mScope = builder.mScope;
        mCreatedAt = builder.mCreatedAt;
    }

    /**
     * Reads a token from the token endpoint's JSON answer, or from {@link #toString()}.
     *
     * @param json the JSON text
     * @return the token
     * @throws IllegalArgumentException if the text is no JSON object or lacks the access token
     */
    @NonNull
    public static OAuth2Token createOAuth2TokenFromJsonString(@NonNull String json) {
        try {
            return new Builder(new JSONObject(json)).build();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid OAuth2 token JSON: " + e.getMessage(), e);
        }
    }

    @NonNull
    public String getAccessToken() {
        return mAccessToken;
    }

    @Nullable
    public String getRefreshToken() {
        return mRefreshToken;
    }

    @Nullable
    public String getTokenType() {
        return mTokenType;
    }

    /**
     * @return the lifetime in seconds, 0 when the server gave none
     */
    public long getExpiresIn() {
        return mExpiresIn;
    }

    @Nullable
    public String getScope() {
        return mScope;
    }

    /**
     * @return whether the lifetime the server gave has passed
     */
    public boolean isExpired() {
        return mExpiresIn > 0 && System.currentTimeMillis() >= mCreatedAt + mExpiresIn * 1000;
    }

    @NonNull
    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put(ACCESS_TOKEN, mAccessToken);
            json.putOpt(REFRESH_TOKEN, mRefreshToken);
            json.putOpt(TOKEN_TYPE, mTokenType);
            if (mExpiresIn > 0) {
                json.put(EXPIRES_IN, mExpiresIn);
            }
            json.putOpt(SCOPE, mScope);
            json.put(CREATED_AT, mCreatedAt);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OAuth2Token that = (OAuth2Token) o;
        return mExpiresIn == that.mExpiresIn
                && mAccessToken.equals(that.mAccessToken)
                && Objects.equals(mRefreshToken, that.mRefreshToken)
                && Objects.equals(mTokenType, that.mTokenType)
                && Objects.equals(mScope, that.mScope);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mAccessToken, mRefreshToken, mTokenType, mExpiresIn, mScope);
    }

    /**
     * Builds an {@link OAuth2Token}.
     */
    public static class Builder {
        private String mAccessToken;
        private String mRefreshToken;
        private String mTokenType;
        private long mExpiresIn;
        private String mScope;
        private long mCreatedAt = System.currentTimeMillis();

        public Builder() {
        }

        /**
         * Reads the fields from the token endpoint's JSON answer.
         *
         * @param stream the response body; read to its end, not closed
         * @throws IOException if the stream cannot be read or holds no token JSON
         */
        public Builder(@NonNull InputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            try {
                read(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException("Invalid OAuth2 token JSON", e);
            }
        }

        Builder(@NonNull JSONObject json) throws JSONException {
            read(json);
        }

        private void read(JSONObject json) throws JSONException {
            mAccessToken = json.getString(ACCESS_TOKEN);
            mRefreshToken = json.isNull(REFRESH_TOKEN) ? null : json.getString(REFRESH_TOKEN);
            mTokenType = json.isNull(TOKEN_TYPE) ? null : json.getString(TOKEN_TYPE);
            mExpiresIn = json.optLong(EXPIRES_IN, 0);
            mScope = json.isNull(SCOPE) ? null : json.getString(SCOPE);
            mCreatedAt = json.optLong(CREATED_AT, mCreatedAt);
        }

        public Builder accessToken(@NonNull String accessToken) {
            mAccessToken = accessToken;
            return this;
        }

        public Builder refreshToken(@Nullable String refreshToken) {
            mRefreshToken = refreshToken;
            return this;
        }

        public Builder tokenType(@Nullable String tokenType) {
            mTokenType = tokenType;
            return this;
        }

        public Builder expiresIn(long expiresIn) {
            mExpiresIn = expiresIn;
            return this;
        }

        public Builder scope(@Nullable String scope) {
            mScope = scope;
            return this;
        }

        /**
         * @throws IllegalStateException if no access token is set
         */
        @NonNull
        public OAuth2Token build() {
            if (mAccessToken == null) {
                throw new IllegalStateException("The access token is missing.");
            }
            return new OAuth2Token(this);
        }
    }
}
