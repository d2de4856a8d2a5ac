package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;

import java.util.Map;

/**
 * Base class for builders requesting the values to use for the prepared parameters in a query.
 *
 */
public abstract class ANeedValueDistinctQueryRunner
		implements IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> {

	/**
	 * The query to run.
	 */
	private final DistinctQuery query;

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner withoutParameters() {
		// No validation is run here; the query continues with an empty operand map.
		return this.continueWith(this.query, Map.of());
	}

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner withParameters(final Map<String, Object> parameters) {
		// Parameters are checked against the condition's named parameters before the next step is
		// built.
		ConditionCompilerUtils.validatePreparedQueriesNamedParameters(this.query.getCondition(), parameters);
		return continueWith(this.query, parameters);
	}

	/**
	 * Continues the process on the query and the parameters given.
	 *
	 * @param queryToRun The query to run.
	 * @param operands   The values to use for the prepared parameters.
	 * @return the next step builder to run the query
	 */
	protected abstract IDistinctQueryBuilder.IDistinctQueryRunner continueWith(DistinctQuery queryToRun, Map<String, Object> operands);

	/**
	 * Constructor.
	 *
	 * @param query The query to run.
	 */
	protected ANeedValueDistinctQueryRunner(final DistinctQuery query) {
		this.query = query;
	}

}
