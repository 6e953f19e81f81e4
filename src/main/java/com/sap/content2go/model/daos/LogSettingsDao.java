package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.LogSettings;

/**
 * Stores the single row of log settings.
 */
public interface LogSettingsDao {

    /**
     * Returns null when no settings have been stored.
     */
    LogSettings getLogSettings();

    void setLogSettings(LogSettings logSettings);
}
