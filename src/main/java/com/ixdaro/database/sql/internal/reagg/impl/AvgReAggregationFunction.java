/*
 * Re-aggregates an average from two stored pre-aggregate columns, a sum of the field and a row
 * count, instead of averaging averages. getPreAggregations builds both columns from the aliases in
 * order, sum first and count second. reAggregate reads the aggregate-table fields in that same
 * order and sums each into "<name>_SUM" and "<name>_COUNT".
 */
package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.type.StandardTypes;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.List;

/**
 * ReAggregation function for {@code AVG}.
 * <p>
 * This function stores 2 values : {@code SUM(x)} and {@code COUNT(*)}, and re-aggregates each of them
 * using a {@code SUM}.
 */
public class AvgReAggregationFunction extends PluginValue implements ISqlReAggregationFunction {

	@Override
	public Object key() {
		return "AVG";
	}

	@Override
	public List<IAggregatedElement> reAggregate(
			final IAggregatedElement originalAggregate,
			final List<FieldPath> preAggregatedValueFields
	) {
		// Throws IllegalStateException unless exactly two fields arrive, since indexes 0 and 1 are
		// read below.
		ReAggregationUtil.ensureAggregateTableFieldsCount(preAggregatedValueFields, 2);
		// Example: partial rows (sum 30, count 3) and (sum 50, count 5) re-aggregate to sum 80 and
		// count 8; the count is typed as nullable long whatever the original type.
		return List.of(
				AggregationUtil.createAggregation(
						originalAggregate.getName() + "_SUM",
						preAggregatedValueFields.get(0),
						originalAggregate.getDataType(),
						"SUM"
				),
				AggregationUtil.createAggregation(
						originalAggregate.getName() + "_COUNT",
						preAggregatedValueFields.get(1),
						StandardTypes.NULLABLE_LONG.getDataType(),
						"SUM"
				)
		);
	}


	@Override
	public List<IAggregatedElement> getPreAggregations(
			SqlDataSchema schema,
			final List<ReachableField> originFields,
			final List<String> aliases
	) {
		// Only the first origin field is read: the count column is COUNT(*) and needs no field,
		// while the sum keeps the field's schema type.
		final ReachableField sumField = originFields.get(0);
		return List.of(
				AggregationUtil.createAggregation(
						aliases.get(0),
						sumField.toFieldPath(),
						ReAggregationUtil.getType(schema, sumField),
						"SUM"
				),
				AggregationUtil.count(aliases.get(1))
		);
	}

	@Override
	public int getPreAggregationSize() {
		// Must match the two elements built by both methods above.
		return 2;
	}
}
