package com.ixdaro.database.api.query;

/**
 * Manages execution of queries to a database.
 */
public interface IQueryRunner {

	/**
	 * This runs a query that has not been prepared; the next step sets dictionarization.
	 */
	IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(GetByKeyQuery query);

	/**
	 * This runs a prepared query and takes the same next step as the unprepared overload.
	 */
	IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query);

	/**
	 * A raw ListQuery needs no parameters, so this goes straight to the runner.
	 */
	IListQueryBuilder.IListQueryRunner listQuery(ListQuery query);

	/**
	 * A prepared query must first receive parameter values, or withoutParameters, before it can
	 * run.
	 */
	IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(IPreparedListQuery query);

	/**
	 * This runs a distinct query that has not been prepared.
	 */
	IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(DistinctQuery query);

	/**
	 * A prepared distinct query also needs a parameter stage before it can run.
	 */
	IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(IPreparedDistinctQuery query);

	/**
	 * Gets a DTO to retrieve statistics about the database behaviour.
	 *
	 * @return The DTO for statistics queries.
	 */
	IStatisticsQueryRunner statistics();

}
