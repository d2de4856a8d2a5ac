package com.selsaren.fwk.services;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown when a request conflicts with the current state, e.g. something already exists.
 */
public class ConflictException extends IxdaRoRuntimeException {

	/**
	 * Fixed serial version: changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 866170384L;

	/**
	 * @param message the message
	 */
	public ConflictException(final String message) {
		super(message);
	}

}
