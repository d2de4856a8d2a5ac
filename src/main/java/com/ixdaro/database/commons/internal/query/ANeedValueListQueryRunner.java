package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;

import java.util.Map;

/**
 * Extending classes should implement the generic method {@link #continueWith(ListQuery, Map)},
 * allowing to switch from the type-specific runners to a type agnostic runner.
 */
public abstract class ANeedValueListQueryRunner
		implements IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> {

	/** The compiled query */
	private final ListQuery query;

	/**
	 * The empty map stands for a query with no named parameters; no validation is run for this
	 * path.
	 */
	@Override
	public IListQueryBuilder.IListQueryRunner withoutParameters() {
		return this.continueWith(this.query, Map.of());
	}

	@Override
	public IListQueryBuilder.IListQueryRunner withParameters(final Map<String, Object> parameters) {
		// Parameters are checked against the named parameters of the compiled condition before any
		// runner is built, so a mismatch fails here.
		ConditionCompilerUtils
				.validatePreparedQueriesNamedParameters(this.query.getCondition(), parameters);

		return this.continueWith(this.query, parameters);
	}

	protected abstract IListQueryBuilder.IListQueryRunner continueWith(
			ListQuery query,
			Map<String, Object> parameters);

	protected ANeedValueListQueryRunner(final ListQuery query) {
		this.query = query;
	}

}
