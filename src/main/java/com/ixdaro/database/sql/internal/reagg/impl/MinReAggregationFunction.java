package com.ixdaro.database.sql.internal.reagg.impl;

/**
 * ReAggregation function for {@code MIN}.
 * <p>
 * This function stores 1 value: {@code MIN(x)} and re-aggregates it using
 * a {@code MIN}.
 */
public class MinReAggregationFunction extends ASimpleSingleFieldReAggregationFunction {

	public MinReAggregationFunction() {
		// The single key is also used for re-aggregation, because a MIN of stored MIN values is
		// the overall MIN.
		super("MIN");
	}

}
