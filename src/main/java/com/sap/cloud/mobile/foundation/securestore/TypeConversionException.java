package com.sap.cloud.mobile.foundation.securestore;

/**
 * Thrown when a stored value cannot be converted to or from the type asked for.
 */
public class TypeConversionException extends RuntimeException {

	public TypeConversionException(String message) {
		super(message);
	}

	public TypeConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
