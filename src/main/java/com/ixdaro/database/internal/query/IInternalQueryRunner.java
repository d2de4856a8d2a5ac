package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IQueryRunner;

/**
 * Query runner with the queries reserved to the library.
 */
public interface IInternalQueryRunner extends IQueryRunner {

	/**
	 * @param query an aggregate query
	 * @return the runner of this query
	 */
	IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query);

	/**
	 * @param query a compiled aggregate query
	 * @return the step giving the parameters of this query
	 */
	IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
			IPreparedAggregateQuery query);

	/**
	 * @param query a compiled aggregate query
	 * @return the highest partition id of the results of this query
	 */
	int getMaxPartitionId(IPreparedAggregateQuery query);

	/**
	 * Casts a query given to a runner into the type of query of this runner.
	 *
	 * @param query the query
	 * @param type  the type of query the runner handles
	 * @param <T>   the type of query the runner handles
	 * @return the query
	 * @throws IllegalArgumentException if the query is of another type, i.e. built by another database
	 */
	static <T> T cast(final Object query, final Class<T> type) {
		// isInstance is false for null too, so a null query gets this same exception rather than
		// passing through.
		if (!type.isInstance(query)) {
			throw new IllegalArgumentException("The query " + query + " was not prepared by this database, expected a "
					+ type.getSimpleName());
		}
		// The check above means this cast cannot fail. Class.cast keeps the result typed as T
		// without an unchecked cast.
		return type.cast(query);
	}
}
