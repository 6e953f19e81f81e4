/*
 * Extends the shared offline error texts with a second instruction. The header, first instruction
 * and button text go to the OfflineErrorScreenSettings constructor, while instruction2 stays in
 * this class. Values are copied from the Builder at build() and default to null.
 */
package com.sap.cloud.mobile.fiori.onboarding.ext;

/**
 * Settings of the offline transaction-issue screen, built through Builder. A null text keeps the layout's text.
 */
public class OfflineTransactionIssueScreenSettings extends OfflineErrorScreenSettings {
    /**
     * OfflineErrorBaseScreen.initialize reads only the three inherited texts, so instruction2 can
     * be reached only through getInstruction2.
     */
    private final String instruction2;

    private OfflineTransactionIssueScreenSettings(Builder builder) {
        // The base constructor must run first, so the shared texts are passed straight from the
        // builder.
        super(builder.headerText, builder.instruction, builder.buttonText);
        this.instruction2 = builder.instruction2;
    }

    /**
     * The second instruction, below the previous user.
     */
    public String getInstruction2() {
        return instruction2;
    }

    public static class Builder {
        private String headerText;
        private String instruction;
        private String instruction2;
        private String buttonText;

        public Builder setHeaderText(String headerText) {
            this.headerText = headerText;
            return this;
        }

        public Builder setInstruction(String instruction) {
            this.instruction = instruction;
            return this;
        }

        public Builder setInstruction2(String instruction2) {
            this.instruction2 = instruction2;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public OfflineTransactionIssueScreenSettings build() {
            return new OfflineTransactionIssueScreenSettings(this);
        }
    }
}
