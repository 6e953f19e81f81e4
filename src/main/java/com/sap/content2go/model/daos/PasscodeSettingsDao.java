package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.PasscodeSettings;

/**
 * Stores the single row of passcode settings.
 */
public interface PasscodeSettingsDao {

    void setPasscodeSettings(PasscodeSettings passcodeSettings);

    void clearPasscodeSettings();

    /**
     * Returns null when no settings have been stored.
     */
    PasscodeSettings getPasscodeSettings();
}
