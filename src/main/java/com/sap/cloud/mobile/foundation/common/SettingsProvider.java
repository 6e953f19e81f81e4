package com.sap.cloud.mobile.foundation.common;

import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates;
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the {@link SettingsParameters} that the Mobile Services SDK components read their backend
 * URL, application ID and device ID from.
 */
public class SettingsProvider {

	private static final Logger sLogger = LoggerFactory.getLogger(SettingsProvider.class);
	private static SettingsParameters sSettingsParameters = null;

	private SettingsProvider() {
	}

	/**
	 * Sets the settings parameters. A non-null value fires {@link SDKEvent.SettingsProviderSet}; null
	 * clears the parameters.
	 *
	 * @param settingsParameters the settings parameters, or null
	 */
	public static void set(SettingsParameters settingsParameters) {
		synchronized (SettingsProvider.class) {
			sSettingsParameters = settingsParameters;
		}
		if (settingsParameters != null) {
			ApplicationStates.fireEvent(SDKEvent.SettingsProviderSet.INSTANCE);
		} else {
			ApplicationStates.INSTANCE.setSettingsParametersReady(false);
		}
	}

	/**
	 * Returns the settings parameters.
	 *
	 * @return the settings parameters
	 * @throws IllegalStateException if none are set
	 */
	public static synchronized SettingsParameters get() throws IllegalStateException {
		if (sSettingsParameters == null) {
			String message = "SettingsParameters reference is null. Use SettingsProvider.set() to provide it.";
			sLogger.error(message);
			throw new IllegalStateException(message);
		}
		return sSettingsParameters;
	}
}
