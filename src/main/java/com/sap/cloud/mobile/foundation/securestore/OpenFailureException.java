package com.sap.cloud.mobile.foundation.securestore;

/**
 * Thrown when a secure store cannot be opened, e.g. because the key is wrong.
 */
public class OpenFailureException extends Exception {

	public OpenFailureException(String message) {
		super(message);
	}

	public OpenFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
