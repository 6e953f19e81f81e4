package com.sap.cloud.mobile.foundation.authentication;

import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;
import com.sap.cloud.mobile.foundation.model.SamlConfig;

/**
 * Where a SAML sign-in starts and ends, and the response header that asks for it. Built from the
 * server of the {@link SettingsParameters}: the sign-in starts at
 * {@code {backend}/mobileservices/saml/v1/login} and ends at {@code {backend}/mobileservices/saml/v1/finish}.
 */
public class SamlConfiguration {

    private final String mAuthUrl;
    private final String mFinishUrl;
    private final String mChallengeHeaderName;
    private final String mChallengeHeaderValue;

    private SamlConfiguration(Builder builder) {
        mAuthUrl = builder.mAuthUrl;
        mFinishUrl = builder.mFinishUrl;
        mChallengeHeaderName = builder.mChallengeHeaderName;
        mChallengeHeaderValue = builder.mChallengeHeaderValue;
    }

    public String getAuthUrl() {
        return mAuthUrl;
    }

    public String getFinishUrl() {
        return mFinishUrl;
    }

    public String getChallengeHeaderName() {
        return mChallengeHeaderName;
    }

    public String getChallengeHeaderValue() {
        return mChallengeHeaderValue;
    }

    /**
     * Builds a {@link SamlConfiguration}.
     */
    public static class Builder {
        private String mAuthUrl;
        private String mFinishUrl;
        private String mChallengeHeaderName = SamlConfig.DEFAULT_CHALLENGE_HEADER;
        private String mChallengeHeaderValue = SamlConfig.DEFAULT_CHALLENGE_VALUE;

        /**
         * Uses the server of {@link SettingsProvider}.
         */
        public Builder() {
            this(SettingsProvider.get());
        }

        public Builder(SettingsParameters settings) {
            mAuthUrl = settings.getBackendUrl() + "/mobileservices/saml/v1/login";
            mFinishUrl = settings.getBackendUrl() + "/mobileservices/saml/v1/finish";
        }

        public Builder authUrl(String authUrl) {
            mAuthUrl = authUrl;
            return this;
        }

        public Builder finishUrl(String finishUrl) {
            mFinishUrl = finishUrl;
            return this;
        }

        public Builder challengeHeaderName(String name) {
            mChallengeHeaderName = name;
            return this;
        }

        public Builder challengeHeaderValue(String value) {
            mChallengeHeaderValue = value;
            return this;
        }

        public SamlConfiguration build() {
            return new SamlConfiguration(this);
        }
    }
}
