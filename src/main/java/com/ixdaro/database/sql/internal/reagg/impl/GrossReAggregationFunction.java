package com.ixdaro.database.sql.internal.reagg.impl;

/**
 * ReAggregation function for {@code GROSS_SUM}.
 * <p>
 * This function stores 1 value: {@code GROSS_SUM(x)} and re-aggregates it using
 * a {@code SUM}.
 */
public class GrossReAggregationFunction extends ASimpleSingleFieldReAggregationFunction {

	public GrossReAggregationFunction() {
		// Gross sums stored per group are added together again with SUM.
		super("GROSS_SUM", "SUM");
	}

}
