/*
 * Immutable EULA screen settings whose values are copied from a Builder when build() runs. The
 * builder can be reused, and later changes to it do not reach objects already built. The title
 * shows unless turned off, the button texts default to null, and the URL defaults to about:blank.
 */
package com.sap.cloud.mobile.fiori.onboarding.ext;

/**
 * Settings of the EULA screen, built through Builder. A null text keeps the layout's text.
 */
public class EulaScreenSettings {
    /**
     * Loaded when no EULA URL is given.
     */
    private static final String DEFAULT_EULA_URL = "about:blank";

    private final String title;
    private final boolean titleVisible;
    private final String agreeButtonText;
    private final String rejectButtonText;
    private final String eulaUrl;

    private EulaScreenSettings(Builder builder) {
        this.title = builder.title;
        this.titleVisible = builder.titleVisible;
        this.agreeButtonText = builder.agreeButtonText;
        this.rejectButtonText = builder.rejectButtonText;
        this.eulaUrl = builder.eulaUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public String getAgreeButtonText() {
        return agreeButtonText;
    }

    public String getRejectButtonText() {
        return rejectButtonText;
    }

    /**
     * A web URL, or {@code file:///android_res/raw/<name>.html} for an HTML file among the app's raw resources.
     */
    public String getEulaUrl() {
        return eulaUrl;
    }

    public static class Builder {
        private String title;
        /**
         * The title is visible unless setTitleVisible(false) is called.
         */
        private boolean titleVisible = true;
        private String agreeButtonText;
        private String rejectButtonText;
        /**
         * Starts at the default and never takes null, so a built object never carries a null URL.
         */
        private String eulaUrl = DEFAULT_EULA_URL;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleVisible(boolean titleVisible) {
            this.titleVisible = titleVisible;
            return this;
        }

        public Builder setAgreeButtonText(String agreeButtonText) {
            this.agreeButtonText = agreeButtonText;
            return this;
        }

        public Builder setRejectButtonText(String rejectButtonText) {
            this.rejectButtonText = rejectButtonText;
            return this;
        }

        /**
         * A null URL keeps the default.
         */
        public Builder setEulaUrl(String eulaUrl) {
            // Ignoring null also means a later null call cannot undo an earlier URL:
            // setEulaUrl("x") followed by setEulaUrl(null) builds with "x".
            if (eulaUrl != null) {
                this.eulaUrl = eulaUrl;
            }
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values.
         */
        public EulaScreenSettings build() {
            return new EulaScreenSettings(this);
        }
    }
}
