package com.sap.cloud.mobile.foundation.common;

/**
 * Thrown when data cannot be encrypted or decrypted, or an encryption key cannot be changed.
 */
public class EncryptionError extends Exception {

	public EncryptionError(String message) {
		super(message);
	}

	public EncryptionError(String message, Throwable cause) {
		super(message, cause);
	}
}
