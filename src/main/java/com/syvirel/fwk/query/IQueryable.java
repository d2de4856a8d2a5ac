package com.syvirel.fwk.query;

import java.util.Set;

/**
 *
 * Interface to be implemented on source(s) which request to expose their query capabilities.
 *
 */
public interface IQueryable {

	/**
	 * @return the set of supported query {@link IPluginValue#getType()}.
	 */
	public Set<String> getSupportedQueries();

    /**
	 * Executes a query.
	 *  @param query : the query to be executed. It should be of a supported type, that is, one referenced
	 *  			   by {@see #getSupportedQueries}.
	 * @return the execution result
	 * @throws UnsupportedQueryException if the query type is not supported
	 * @throws QueryException if the query could not be executed. * @see {@link QueryException#getCause()} for more information.
	 */
	public abstract <ResultT> ResultT execute(IQuery<ResultT> query) throws UnsupportedQueryException, QueryException;
}
