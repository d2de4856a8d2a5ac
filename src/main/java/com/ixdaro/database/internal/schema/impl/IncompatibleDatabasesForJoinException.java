package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Thrown when tables using different dictionaries are joined on non-primitive fields.
 */
public class IncompatibleDatabasesForJoinException extends IxdaRoRuntimeException {

	/**
	 * A fixed serial version keeps serialized instances readable while the class is unchanged.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param message the description of the join
	 */
	public IncompatibleDatabasesForJoinException(final String message) {
		super(message);
	}
}
