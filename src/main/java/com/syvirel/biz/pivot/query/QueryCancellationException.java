package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Exception thrown when a queries engines cancels an ongoing query
 *
 */
public class QueryCancellationException extends QueryException {
	
	/** serial version UID */
	private static final long serialVersionUID = 794614622240928845L;
	
	/** 
	 * Constructor
	 * 
	 * @param query cancelled query
	 */
	public QueryCancellationException(IQuery<?> query) {
		// Delegates with a null cause, so both constructors produce the same message text.
		this(query, null);
	}
	
	/** 
	 * Constructor
	 * 
	 * @param query cancelled query
	 */
	public QueryCancellationException(IQuery<?> query, Throwable t) {
		// The cause may be null; the message prefix is fixed and the query is passed for the
		// superclass to describe.
		super(query, "The following query has been canceled before it completed its execution:", t);
	}

}
