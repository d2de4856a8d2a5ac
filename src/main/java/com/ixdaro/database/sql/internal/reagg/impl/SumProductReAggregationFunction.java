package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.agg.impl.SumProductFunction;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.syvirel.fwk.util.impl.QfsCollections;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * ReAggregation function for functions accepting multiple fields values.
 * <p>
 * This function stores a single value, that is an aggregation of the underlying aggregated fields and is re-aggregated
 * using a {@code SUM}.
 *
 */
@EqualsAndHashCode(callSuper = true)
public class SumProductReAggregationFunction extends ASingleFieldReAggregationFunction {

	public SumProductReAggregationFunction(final String pluginKey) {
		super(pluginKey, "SUM");
	}

	@Override
	public List<IAggregatedElement> getPreAggregations(
			final SqlDataSchema schema,
			final List<ReachableField> originFields,
			final List<String> aliases
	) {
		// All origin fields go into one aggregation, and its type is inferred from the schema
		// types of every field.
		return List.of(
				AggregationUtil.createAggregation(
						aliases.get(0),
						QfsCollections.map(originFields, ReachableField::toFieldPath),
						SumProductFunction.inferAggregatedType(originFields.stream()
								.mapToInt(f -> ReAggregationUtil.getType(schema, f))
								.toArray()
						),
						(String) key()
				)
		);
	}

}
