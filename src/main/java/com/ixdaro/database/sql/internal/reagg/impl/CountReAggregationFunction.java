package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.selsaren.pivot.agg.IAggregatedElement;

import java.util.List;

/**
 * ReAggregation function for {@code COUNT}.
 * <p>
 * This function stores 1 value: {@code COUNT(*)} and re-aggregates it using
 * a {@code SUM}.
 */
public class CountReAggregationFunction extends ASingleFieldReAggregationFunction {

	public CountReAggregationFunction() {
		super("COUNT", "SUM");
	}

	@Override
	public List<IAggregatedElement> getPreAggregations(
			SqlDataSchema schema,
			List<ReachableField> originFields,
			final List<String> aliases
	) {
		// COUNT(*) needs no origin field, so originFields and schema are not used and only the
		// first alias is read.
		return List.of(AggregationUtil.count(aliases.get(0)));
	}

}
