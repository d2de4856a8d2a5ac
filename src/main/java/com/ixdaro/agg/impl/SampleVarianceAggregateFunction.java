package com.ixdaro.agg.impl;

import com.selsaren.agg.IAggregationFunction;

/**
 * The "SAMPLE_VAR" aggregation function: the sample variance of the contributed numbers, the sum of their squared deviations from their mean divided by their count minus one. Null contributions are skipped, and the value of fewer than two numbers is null.
 * It keeps the buffer of the {@link PopulationVarianceAggregateFunction}.
 */
public class SampleVarianceAggregateFunction extends PopulationVarianceAggregateFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** Plugin key */
	public static final String PLUGIN_KEY = IAggregationFunction.SAMPLE_VAR_PLUGIN_KEY;

	/** Constructor. */
	public SampleVarianceAggregateFunction() {
		// Divides by the count minus one. For example, values 2 and 4 give 2 / 1 = 2, and fewer
		// than two values give null.
		super(PLUGIN_KEY, buffer -> variance(buffer, 1));
	}

}
