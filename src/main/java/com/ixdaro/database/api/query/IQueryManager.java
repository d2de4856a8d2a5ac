package com.ixdaro.database.api.query;

/**
 * Manages queries to a database.
 */
public interface IQueryManager {

	/**
	 * This starts a get-by-key query builder whose chain ends in a compiler.
	 */
	IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery();

	/**
	 * This starts the fluent chain for building a list query.
	 */
	IListQueryBuilder listQuery();

	/**
	 * This starts the fluent chain for building a distinct query.
	 */
	IDistinctQueryBuilder distinctQuery();

	/**
	 * Prepares a list query.
	 *
	 * @param query The query to prepare.
	 * @return The prepared query.
	 */
	IPreparedListQuery prepare(ListQuery query);

	/**
	 * Prepares a distinct query.
	 *
	 * @param query The query to prepare.
	 * @return The prepared query.
	 */
	IPreparedDistinctQuery prepare(DistinctQuery query);
}
