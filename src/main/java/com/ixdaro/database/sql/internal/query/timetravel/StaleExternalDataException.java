package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.memory.DiscardedDataException;

/**
 * This exception is thrown when a query executed on an out of date version of the time travel information.
 */
public class StaleExternalDataException extends DiscardedDataException {

	/**
	 * Fixed so serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * @see DiscardedDataException#DiscardedDataException(String)
	 */
	public StaleExternalDataException(final String message) {
		// Being a DiscardedDataException, this is reported like other discarded-data failures.
		super(message);
	}

}
