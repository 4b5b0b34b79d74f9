package com.amazon.gamelab.api.auth;

/**
 * Thrown when a request's signature can't be built.
 */
public class SignatureBuilderException extends Exception {
	private static final long serialVersionUID = 1L;

	public SignatureBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
