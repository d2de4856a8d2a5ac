package com.ixdaro.database.sql.internal.reagg.impl;

/**
 * ReAggregation function for {@code MAX}.
 * <p>
 * This function stores 1 value: {@code MAX(x)} and re-aggregates it using
 * a {@code MAX}.
 */
public class MaxReAggregationFunction extends ASimpleSingleFieldReAggregationFunction {

	public MaxReAggregationFunction() {
		// The single key is also used for re-aggregation, because a MAX of stored MAX values is
		// the overall MAX.
		super("MAX");
	}

}
