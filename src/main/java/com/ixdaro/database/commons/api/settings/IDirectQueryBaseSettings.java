package com.ixdaro.database.commons.api.settings;

import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;

import java.time.Duration;

/**
 * Settings used by all DirectQuery implementations.
 *
 */
public interface IDirectQueryBaseSettings {

	/**
	 * Default value for {@link #externalDatabaseQueryTimeout()}.
	 */
	Duration DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT = DatabaseQueryUtil.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT;

	/**
	 * Default maximum number of sub-queries fired by a multi-steps aggregated query.
	 */
	int DEFAULT_MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY = 500;

	/**
	 * Default behavior of get-by-key queries on a tabular connector.
	 */
	GetByKeyBehavior DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR = GetByKeyBehavior.WARN;

	/**
	 * Duration after which to query the external database, tabular or MDX, should be cancelled.
	 */
	java.time.Duration externalDatabaseQueryTimeout();

	/**
	 * Controls the maximum number of aggregated sub-queries that can be fired while computing a multi-steps aggregated query.
	 * <p>
	 * It is a measure of protection against queries that would be too long to be usable.
	 */
	int maxSubQueriesAllowedInMultiStepsQuery();

	/**
	 * Controls the behavior of the DirectQuery Manager when a get-by-key query is received by the tabular connector.
	 * <p>
	 * It might be detrimental to connectors to receive too many get-by-key queries, as they can usually do much better using vectorized queries.
	 *
	 * @see GetByKeyBehavior
	 */
	GetByKeyBehavior getByKeyBehavior();

	/**
	 * How to deal with get-by-key queries on a DirectQuery table.
	 */
	enum GetByKeyBehavior {
		/** Allow get-by-key queries. */
		ALLOW,
		/** Allow get-by-key queries, but log a message as a warning. */
		WARN,
		/** Forbid get-by-key queries. */
		FORBIDDEN,
	}

}
