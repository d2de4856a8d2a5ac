package com.ixdaro.database.sql.internal.reagg.impl;

/**
 * ReAggregation function for {@code SUM}.
 * <p>
 * This function stores 1 value: {@code SUM(x)} and re-aggregates it using
 * a {@code SUM}.
 */
public class SumReAggregationFunction extends ASimpleSingleFieldReAggregationFunction {

	public SumReAggregationFunction() {
		// The single key is also used for re-aggregation, because summing partial sums gives the
		// total.
		super("SUM");
	}

}
