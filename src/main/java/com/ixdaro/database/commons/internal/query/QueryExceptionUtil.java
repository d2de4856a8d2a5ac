package com.ixdaro.database.commons.internal.query;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Wraps the failures of the queries with the failing query.
 */
public class QueryExceptionUtil {

	/**
	 * This class only holds static methods.
	 */
	private QueryExceptionUtil() {
	}

	/**
	 * @param query the query whose result was being processed
	 * @param error the failure
	 * @return the exception to throw, naming the query
	 */
	public static RuntimeException wrapResultProcessingException(final Object query, final Exception error) {
		// The query's toString goes into the message, and the failure is kept as the cause. The
		// exception is returned, not thrown, so callers write "throw wrap...".
		return new IxdaRoRuntimeException("Failed to process the result of the query " + query, error);
	}
}
