package com.ixdaro.database.sql.internal.reagg.impl;

/**
 * ReAggregation function for {@code LONG}.
 * <p>
 * This function stores 1 value: {@code LONG(x)} and re-aggregates it using
 * a {@code SUM}.
 */
public class LongReAggregationFunction extends ASimpleSingleFieldReAggregationFunction {

	public LongReAggregationFunction() {
		// Stored LONG values are combined with SUM when re-aggregating.
		super("LONG", "SUM");
	}

}
