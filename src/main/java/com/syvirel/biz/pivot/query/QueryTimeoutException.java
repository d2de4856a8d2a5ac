package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Exception thrown by the query engines when the query at stake exceeds the allowed timeout.
 *
 */
public class QueryTimeoutException extends QueryException {

	/** serial version UID */
	private static final long serialVersionUID = 794614622240928845L;

	/**
	 * Constructor
	 *
	 * @param query   the canceled query
	 * @param timeout the allowed timeout in seconds
	 */
	public QueryTimeoutException(IQuery<?> query, int timeout) {
		// Timeout is in seconds and is only formatted into the message, so a value of 30 reads
		// "timeout of 30 seconds".
		super(query, "The following query has been cancelled because the timeout of " + timeout + " seconds has been reached.");
	}

	/**
	 * Constructor
	 *
	 * @param query   the canceled query
	 * @param timeout the allowed timeout in seconds
	 * @param cause   the cause of the timeout. It often happens that the query timeout exception
	 *                has been thrown from another exception first (e.g. InterruptedException).
	 */
	public QueryTimeoutException(IQuery<?> query, int timeout, Throwable cause) {
		// Same message as the two-argument form, but keeps the triggering exception as cause.
		super(query, "The following query has been cancelled because the timeout of " + timeout + " seconds has been reached.", cause);
	}
}
