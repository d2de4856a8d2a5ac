package com.ixdaro.agg.impl;

import com.selsaren.agg.IAggregationFunction;

/**
 * The "SAMPLE_STD" aggregation function: the sample standard deviation of the contributed numbers, square root of their sample variance. Null contributions are skipped, and the value of fewer than two numbers is null.
 * It keeps the buffer of the {@link PopulationVarianceAggregateFunction}.
 */
public class SampleStdAggregateFunction extends PopulationVarianceAggregateFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** Plugin key */
	public static final String PLUGIN_KEY = IAggregationFunction.SAMPLE_STD_PLUGIN_KEY;

	/** Constructor. */
	public SampleStdAggregateFunction() {
		// 1 degree of freedom: the squared deviations are divided by the count minus one. For
		// example, values 2 and 4 give about 1.414, and a single value gives null.
		super(PLUGIN_KEY, buffer -> std(buffer, 1));
	}

}
