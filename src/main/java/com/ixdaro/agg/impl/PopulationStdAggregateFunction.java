package com.ixdaro.agg.impl;

import com.selsaren.agg.IAggregationFunction;

/**
 * The "POP_STD" aggregation function: the population standard deviation of the contributed numbers, square root of their population variance. Null contributions are skipped, and the value of no number is null.
 * It keeps the buffer of the {@link PopulationVarianceAggregateFunction}.
 */
public class PopulationStdAggregateFunction extends PopulationVarianceAggregateFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** Plugin key */
	public static final String PLUGIN_KEY = IAggregationFunction.POPULATION_STD_PLUGIN_KEY;

	/** Constructor. */
	public PopulationStdAggregateFunction() {
		// 0 degrees of freedom: the squared deviations are divided by the count. For example,
		// values 2 and 4 give squared deviations 2, variance 1 and standard deviation 1.
		super(PLUGIN_KEY, buffer -> std(buffer, 0));
	}

}
