package com.ixdaro.database.synapse.api;

import com.ixdaro.database.transactsql.internal.ITransactSqlDirectQuerySettings;

import java.time.Duration;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * DirectQuery settings of the Synapse connector.
 */
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
public final class SynapseDirectQuerySettings implements ITransactSqlDirectQuerySettings {

	/**
	 * @see ITransactSqlDirectQuerySettings#externalDatabaseQueryTimeout()
	 */
	@Default
	private final Duration externalDatabaseQueryTimeout = DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT;

	/**
	 * @see ITransactSqlDirectQuerySettings#maxSubQueriesAllowedInMultiStepsQuery()
	 */
	@Default
	private final int maxSubQueriesAllowedInMultiStepsQuery = DEFAULT_MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEPS_QUERY;

	/**
	 * @see ITransactSqlDirectQuerySettings#getByKeyBehavior()
	 */
	@Default
	private final GetByKeyBehavior getByKeyBehavior = DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;

	/**
	 * @see ITransactSqlDirectQuerySettings#useAutoVectorizer()
	 */
	@Default
	private final boolean useAutoVectorizer = DEFAULT_USE_AUTO_VECTORIZER;

	/**
	 * @see ITransactSqlDirectQuerySettings#autoVectorizerDelimiter()
	 */
	@Default
	private final String autoVectorizerDelimiter = DEFAULT_AUTO_VECTORIZER_DELIMITER;

	/**
	 * @see ITransactSqlDirectQuerySettings#minThresholdForAutoVectorizer()
	 */
	@Default
	private final int minThresholdForAutoVectorizer = DEFAULT_MIN_THRESHOLD_FOR_AUTO_VECTORIZER;

}
