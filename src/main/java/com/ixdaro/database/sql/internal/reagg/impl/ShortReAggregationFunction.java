package com.ixdaro.database.sql.internal.reagg.impl;

/**
 * ReAggregation function for {@code SHORT}.
 * <p>
 * This function stores 1 value: {@code SHORT(x)} and re-aggregates it using
 * a {@code SUM}.
 */
public class ShortReAggregationFunction extends ASimpleSingleFieldReAggregationFunction {

	public ShortReAggregationFunction() {
		// Stored SHORT values are combined with SUM when re-aggregating.
		super("SHORT", "SUM");
	}

}
