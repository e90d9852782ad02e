package com.ellazo.exceptions;

/**
 * A fault that the HTTP front end answers with a 400 reply.
 */
public class ServerFailedException extends Exception {

	/**
	 * Carries no cause; the message alone becomes the fault reply's error text.
	 */
	public ServerFailedException(String message) {
		super(message);
	}
}
