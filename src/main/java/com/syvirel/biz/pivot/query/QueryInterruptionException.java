package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Exception thrown when a queries engines cancels a query
 * because the thread executing the query is interrupted.
 *
 */
public class QueryInterruptionException extends QueryException {
	
	/** serial version UID */
	private static final long serialVersionUID = 794614622240928845L;
	
	/** 
	 * Constructor
	 * 
	 * @param query cancelled query
	 */
	public QueryInterruptionException(IQuery<?> query, InterruptedException e) {
		// The interruption is kept as the cause so callers can see the original
		// InterruptedException.
		super(query, "The following query has been interrupted before it completed its execution:", e);
	}

}
