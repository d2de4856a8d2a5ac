package com.selsaren.fwk.services;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown when an operation is not implemented.
 */
public class NotImplementedException extends IxdaRoRuntimeException {

	/**
	 * Fixed serial version: changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 255309745L;

	/**
	 * @param message the message
	 */
	public NotImplementedException(final String message) {
		super(message);
	}

}
