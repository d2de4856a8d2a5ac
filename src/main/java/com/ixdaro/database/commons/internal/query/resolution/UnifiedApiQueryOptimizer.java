/*
 * Returns a copy of a query whose condition ConditionUtils has simplified against the schema and
 * the base table, with the other fields carried over through toBuilder.
 */
package com.ixdaro.database.commons.internal.query.resolution;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.condition.ConditionUtils;
import com.selsaren.condition.ICondition;

public class UnifiedApiQueryOptimizer {

	private UnifiedApiQueryOptimizer() {
		// Prevent instantiation
	}

	public static UnifiedApiQuery optimize(final UnifiedApiQuery query, final IDatabaseSchemaEntityResolver entityResolver) {
		final ICondition optimizedCondition = ConditionUtils.optimize(
			query.getCondition(),
			entityResolver,
			query.getBaseTableName()
		);

		// The query's condition is already constant, so the empty operands toBuilder supplies are
		// enough.
		return query.toBuilder().condition(optimizedCondition).build();
	}

}
