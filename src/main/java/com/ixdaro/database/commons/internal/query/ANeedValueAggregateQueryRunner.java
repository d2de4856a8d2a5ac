package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;

import java.util.Map;

/**
 * Base class for builders requesting the values to use for the prepared parameters in a query.
 *
 */
public abstract class ANeedValueAggregateQueryRunner
		implements IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> {

	/**
	 * The query to run.
	 */
	private final AggregateQuery query;

	@Override
	public final IAggregateQueryBuilder.IAggregateQueryRunner withoutParameters() {
		// No validation is run here; the query continues with an empty operand map.
		return this.continueWith(this.query, Map.of());
	}

	@Override
	public final IAggregateQueryBuilder.IAggregateQueryRunner withParameters(final Map<String, Object> parameters) {
		// Named parameters are checked against those in the query condition before the next step
		// is built.
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(this.query.getCondition(), parameters);
		return this.continueWith(this.query, parameters);
	}

	/**
	 * Continues the process on the query and the parameters given.
	 *
	 * @param queryToRun The query to run.
	 * @param operands   The values to use for the prepared parameters.
	 * @return the next step builder to run the query
	 */
	protected abstract IAggregateQueryBuilder.IAggregateQueryRunner continueWith(AggregateQuery queryToRun, Map<String, Object> operands);

	/**
	 * Constructor.
	 *
	 * @param query The query to run.
	 */
	protected ANeedValueAggregateQueryRunner(final AggregateQuery query) {
		this.query = query;
	}
}
