package com.sap.cloud.mobile.foundation.configurationprovider;

/**
 * Why a configuration provider gave no configuration. {@link #toString()} is the error's name.
 */
public final class ConfigurationProviderError {

	/** The service could not be reached. */
	public static final ConfigurationProviderError NETWORK_ERROR =
			new ConfigurationProviderError("NETWORK_ERROR", "The configuration service could not be reached.");
	/** The inputs the provider needs are missing or invalid. */
	public static final ConfigurationProviderError INVALID_INPUT =
			new ConfigurationProviderError("INVALID_INPUT", "The input is missing or invalid.");
	/** The service has no configuration for the input. */
	public static final ConfigurationProviderError CONFIGURATION_NOT_FOUND =
			new ConfigurationProviderError("CONFIGURATION_NOT_FOUND", "No configuration was found.");
	/** The service answered with an error or with something that is no configuration. */
	public static final ConfigurationProviderError INVALID_CONFIGURATION =
			new ConfigurationProviderError("INVALID_CONFIGURATION", "The configuration service gave no valid configuration.");
	/** The configuration could not be stored. */
	public static final ConfigurationProviderError PERSISTENCE_ERROR =
			new ConfigurationProviderError("PERSISTENCE_ERROR", "The configuration could not be stored.");

	private final String mName;
	private final String mErrorMessage;

	private ConfigurationProviderError(String name, String errorMessage) {
		mName = name;
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return mName;
	}
}
