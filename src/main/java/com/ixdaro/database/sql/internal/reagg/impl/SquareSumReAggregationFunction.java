package com.ixdaro.database.sql.internal.reagg.impl;

/**
 * ReAggregation function for {@code SQ_SUM}.
 * <p>
 * This function stores 1 value: {@code SQ_SUM(x)} and re-aggregates it using a {@code SUM}.
 */
public class SquareSumReAggregationFunction extends ASimpleSingleFieldReAggregationFunction {

	public SquareSumReAggregationFunction() {
		// Stored squared sums are added together with SUM.
		super("SQ_SUM", "SUM");
	}

}
