package com.syvirel.fwk.serialization;

import com.ixdaro.fwk.IxdaRoException;

/**
 * Thrown when an object cannot be serialized or deserialized.
 */
public class SerializerException extends IxdaRoException {

	private static final long serialVersionUID = 3064598211574392862L;

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public SerializerException(final String message, final Throwable cause) {
		// The cause is kept so the original failure stays in the stack trace.
		super(message, cause);
	}

	/**
	 * @param cause the cause
	 */
	public SerializerException(final Throwable cause) {
		// For failures that need no message beyond the cause.
		super(cause);
	}

}
