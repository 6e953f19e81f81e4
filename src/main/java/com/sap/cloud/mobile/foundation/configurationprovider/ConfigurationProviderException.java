package com.sap.cloud.mobile.foundation.configurationprovider;

/**
 * Thrown by a configuration provider that gives no configuration, with the error to report.
 */
public class ConfigurationProviderException extends Exception {

	private final ConfigurationProviderError mError;

	public ConfigurationProviderException(ConfigurationProviderError error, Throwable cause) {
		super(error.getErrorMessage(), cause);
		mError = error;
	}

	public ConfigurationProviderError getError() {
		return mError;
	}
}
