package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedQuery;

/**
 * A compiled {@link AggregateQuery}, ready to be run.
 */
public interface IPreparedAggregateQuery extends IPreparedQuery {

	/**
	 * @return the query this prepared query runs
	 */
	AggregateQuery getQuery();
}
