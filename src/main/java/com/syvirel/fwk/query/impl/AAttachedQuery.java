package com.syvirel.fwk.query.impl;

import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

/**
 * Binds an originating query to the session that executes it. Both are fixed at construction.
 * getOriginatingQuery narrows its return type to QueryT.
 */
public abstract class AAttachedQuery<ResultT, SessionT, QueryT extends IQuery<ResultT>> implements IAttachedQuery<ResultT> {

	/**
	 * The query this object has been built from.
	 */
	protected final QueryT originatingQuery;

	/**
	 * The session used to actually perform the query.
	 */
	protected final SessionT session;



	/**
	 * Builds an {@link AAttachedQuery} instance based on the provided data source session
	 * and the originating query.
	 * @param originatingQuery the query to actually execute.
	 * @param session the data source session.
	 */
	protected AAttachedQuery(QueryT originatingQuery, SessionT session) {
		this.originatingQuery = originatingQuery;
		this.session = session;
	}

	@Override
	public abstract ResultT execute() throws QueryException;



	// Public API

	@Override
	public QueryT getOriginatingQuery() {
		return originatingQuery;
	}

	public SessionT getSession() {
		return session;
	}
}
