package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IQueryManager;

/**
 * Query manager with the queries reserved to the library.
 */
public interface IInternalQueryManager extends IQueryManager {

	/**
	 * @return a builder of aggregate query
	 */
	IAggregateQueryBuilder aggregateQuery();

	/**
	 * @param query the query to compile
	 * @return the compiled query
	 */
	IPreparedGetByKeyQuery prepare(GetByKeyQuery query);

	/**
	 * @param baseTable a table
	 * @return true if queries on this table may have a custom partitioning
	 */
	boolean supportsCustomQueryPartitioning(String baseTable);
}
