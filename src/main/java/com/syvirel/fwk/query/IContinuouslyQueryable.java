package com.syvirel.fwk.query;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Interface to be implemented to support continuous query registration
 * while being a {@link IQueryable}
 * A continuous query encapsulates an {@link IQuery} and listeners to be notified upon
 * updated results.
 *
 */
public interface IContinuouslyQueryable extends IQueryable{

	/**
	 * Register a new continuous query
	 *
	 * @param queryName : the user-defined name which identifies the query. It should be unique :
	 * 		  a continuous query with an already existing name will replace the existing one to be
	 * 		  replaced.
	 * @param query : the query to be continuously executed (requires the source to support the query)
	 * @param parameters : optional parameters for the specific continuous queryable implementation.
	 * @param listeners : the listeners that should be notified on each query result update.
	 * @param filter permits to restrict concerned events (vs. using a listener that would avoid performing the treatment...)
	 * @return the {@link IContinuousQuery} maintained by the source : allows to deregister the query or
	 * 			query its current state.
	 * @throws UnsupportedQueryException
	 * @throws QueryException
	 */
	public <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(String queryName,
			IQuery<ResultT> query,
			Properties parameters,
			Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
			Predicate<Object> filter) throws UnsupportedQueryException, QueryException;
	
	/**
	 * Register a new continuous query
	 *
	 * @param queryName : the user-defined name which identifies the query. It should be unique :
	 * 		  a continuous query with an already existing name will replace the existing one to be
	 * 		  replaced.
	 * @param query : the query to be continuously executed (requires the source to support the query)
	 * @param parameters : optional parameters for the specific continuous queryable implementation.
	 * @param listeners : the listeners that should be notified on each query result update.
	 * @return the {@link IContinuousQuery} maintained by the source : allows to deregister the query or
	 * 			query its current state.
	 * @throws UnsupportedQueryException
	 * @throws QueryException
	 */
	public default <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(String queryName,
		IQuery<ResultT> query,
		Properties parameters,
		Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners
	) throws UnsupportedQueryException, QueryException {
		// The filter o -> true accepts every event, so this overload registers the query with no
		// event restriction. Everything else, such as replacing a query of the same name and
		// handling parameters and listeners, is left to the five-argument method, which is the
		// only one implementations must provide. Overriding this method changes the behaviour for
		// every caller that omits a filter.
		return registerContinuousQuery(queryName, query, parameters, listeners, o -> true);
	}

	/**
	 * @return the names of all registered continuous queries.
	 */
    public Set<String> registeredContinuousQueryNames();

	/**
	 * @param queryName the name of the {@link IContinuousQuery} to load for further operations (getCurrentView, updateState).
	 * For consistency reasons this method should be called with the proper result and update types as defined in
	 * IContinuousQuery<R,U>. A cast might be required/allowed in the implementation depending on how the type of
	 *  registered query is stored.
	 * @return the requested {@link IContinuousQuery} or null if no such query is registered.
	 */
	public <R,U extends IContinuousQueryUpdate<R>> IContinuousQuery<R,U> getContinuousQuery(String queryName);


	/**
     * De-registers the query with the given name.
	 * @param queryName the name of the continuous query to unregister.
	 */
	public void unregisterContinuousQuery(String queryName);

	/**
	 * De-registers all {@link IContinuousQuery} for this queryable.
	 */
	public void unregisterAllContinuousQueries();
}
