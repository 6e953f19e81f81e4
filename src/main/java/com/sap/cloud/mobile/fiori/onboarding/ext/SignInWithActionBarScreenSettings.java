/*
 * Immutable sign-in screen settings, copied field by field from a Builder at build(). Three flags
 * choose the optional buttons: forget passcode shows by default, while the switch button and the
 * update-biometric entry stay hidden unless enabled. The nine texts default to null. Builder
 * setters return the builder for chaining, and one builder can produce several independent
 * objects.
 */
package com.sap.cloud.mobile.fiori.onboarding.ext;

/**
 * Settings of the sign-in screen with action bar, built through Builder: which optional buttons show,
 * and texts; a null text means the screen's default text.
 */
public class SignInWithActionBarScreenSettings {
    /**
     * The boolean getters use the get prefix, e.g. getShowSwitchButton, rather than is.
     */
    private final boolean showSwitchButton;
    private final boolean showForgetPasscodeButton;
    private final boolean showUpdateBiometric;
    private final String signinButtonLabel;
    private final String screenTitle;
    private final String updateBiometricLabel;
    private final String switchButtonLabel;
    private final String forgetPasscodeButtonLabel;
    private final String passcodeHint;
    private final String searchQueryHint;
    private final String oneRetryLeftErrorMessage;
    private final String multipleRetryLeftErrorMessage;

    /**
     * Copies all twelve values; a field added to the builder also needs a line here and a getter,
     * or built objects will not carry it.
     */
    private SignInWithActionBarScreenSettings(Builder builder) {
        this.showSwitchButton = builder.showSwitchButton;
        this.showForgetPasscodeButton = builder.showForgetPasscodeButton;
        this.showUpdateBiometric = builder.showUpdateBiometric;
        this.signinButtonLabel = builder.signinButtonLabel;
        this.screenTitle = builder.screenTitle;
        this.updateBiometricLabel = builder.updateBiometricLabel;
        this.switchButtonLabel = builder.switchButtonLabel;
        this.forgetPasscodeButtonLabel = builder.forgetPasscodeButtonLabel;
        this.passcodeHint = builder.passcodeHint;
        this.searchQueryHint = builder.searchQueryHint;
        this.oneRetryLeftErrorMessage = builder.oneRetryLeftErrorMessage;
        this.multipleRetryLeftErrorMessage = builder.multipleRetryLeftErrorMessage;
    }

    public boolean getShowSwitchButton() {
        return showSwitchButton;
    }

    public boolean getShowForgetPasscodeButton() {
        return showForgetPasscodeButton;
    }

    public boolean getShowUpdateBiometric() {
        return showUpdateBiometric;
    }

    public String getSigninButtonLabel() {
        return signinButtonLabel;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public String getUpdateBiometricLabel() {
        return updateBiometricLabel;
    }

    public String getSwitchButtonLabel() {
        return switchButtonLabel;
    }

    public String getForgetPasscodeButtonLabel() {
        return forgetPasscodeButtonLabel;
    }

    public String getPasscodeHint() {
        return passcodeHint;
    }

    public String getSearchQueryHint() {
        return searchQueryHint;
    }

    public String getOneRetryLeftErrorMessage() {
        return oneRetryLeftErrorMessage;
    }

    /**
     * A MessageFormat pattern whose {0} is the number of attempts left.
     */
    public String getMultipleRetryLeftErrorMessage() {
        return multipleRetryLeftErrorMessage;
    }

    public static class Builder {
        /**
         * Defaults to false, as does showUpdateBiometric.
         */
        private boolean showSwitchButton;
        /**
         * The only flag that starts true; callers who want the forget passcode button hidden must
         * call setShowForgetPasscodeButton(false).
         */
        private boolean showForgetPasscodeButton = true;
        private boolean showUpdateBiometric;
        private String signinButtonLabel;
        private String screenTitle;
        private String updateBiometricLabel;
        private String switchButtonLabel;
        private String forgetPasscodeButtonLabel;
        private String passcodeHint;
        private String searchQueryHint;
        private String oneRetryLeftErrorMessage;
        private String multipleRetryLeftErrorMessage;

        public Builder setShowSwitchButton(boolean show) {
            this.showSwitchButton = show;
            return this;
        }

        public Builder setShowForgetPasscodeButton(boolean show) {
            this.showForgetPasscodeButton = show;
            return this;
        }

        public Builder setShowUpdateBiometric(boolean show) {
            this.showUpdateBiometric = show;
            return this;
        }

        /**
         * The text setters store the value as given, null included, so passing null after an
         * earlier text clears it back to null.
         */
        public Builder setSigninButtonLabel(String label) {
            this.signinButtonLabel = label;
            return this;
        }

        public Builder setScreenTitle(String title) {
            this.screenTitle = title;
            return this;
        }

        public Builder setUpdateBiometricLabel(String label) {
            this.updateBiometricLabel = label;
            return this;
        }

        public Builder setSwitchButtonLabel(String label) {
            this.switchButtonLabel = label;
            return this;
        }

        public Builder setForgetPasscodeButtonLabel(String label) {
            this.forgetPasscodeButtonLabel = label;
            return this;
        }

        public Builder setPasscodeHint(String hint) {
            this.passcodeHint = hint;
            return this;
        }

        public Builder setSearchQueryHint(String hint) {
            this.searchQueryHint = hint;
            return this;
        }

        public Builder setOneRetryLeftErrorMessage(String message) {
            this.oneRetryLeftErrorMessage = message;
            return this;
        }

        /**
         * The pattern follows MessageFormat rules: "{0} attempts left" with 3 reads "3 attempts
         * left", and a literal apostrophe has to be written as two.
         */
        public Builder setMultipleRetryLeftErrorMessage(String message) {
            this.multipleRetryLeftErrorMessage = message;
            return this;
        }

        /**
         * Each call builds a new object from the current values; changing the builder afterwards
         * leaves earlier objects untouched.
         */
        public SignInWithActionBarScreenSettings build() {
            return new SignInWithActionBarScreenSettings(this);
        }
    }
}
