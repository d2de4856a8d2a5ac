package com.selsaren.fwk.services;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown when something a request refers to does not exist.
 */
public class NotFoundException extends IxdaRoRuntimeException {

	/**
	 * Fixed serial version: changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1067833693L;

	/**
	 * @param message the message
	 */
	public NotFoundException(final String message) {
		super(message);
	}

}
