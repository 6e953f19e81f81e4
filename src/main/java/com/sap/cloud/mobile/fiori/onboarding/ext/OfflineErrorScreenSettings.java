package com.sap.cloud.mobile.fiori.onboarding.ext;

/**
 * Texts shared by the offline error screens: header, instruction and button. A null text keeps the layout's text.
 */
public abstract class OfflineErrorScreenSettings {
    private final String headerText;
    private final String instruction;
    private final String buttonText;

    protected OfflineErrorScreenSettings(String headerText, String instruction, String buttonText) {
        this.headerText = headerText;
        this.instruction = instruction;
        this.buttonText = buttonText;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getButtonText() {
        return buttonText;
    }
}
