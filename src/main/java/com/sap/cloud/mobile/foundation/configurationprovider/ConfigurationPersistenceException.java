package com.sap.cloud.mobile.foundation.configurationprovider;

/**
 * Thrown when a configuration cannot be stored or read back.
 */
public class ConfigurationPersistenceException extends Exception {

	public ConfigurationPersistenceException(String message) {
		super(message);
	}

	public ConfigurationPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
