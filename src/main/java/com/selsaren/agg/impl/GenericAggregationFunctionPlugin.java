/*
 * Collects the built-in aggregation functions, from count, sum and average through median,
 * percentile, distinct counts, min and max, and variance and standard deviation, into this plugin
 * by calling the base class's add once per function instance inside the constructor, so building
 * the plugin is what registers them.
 */
package com.selsaren.agg.impl;

import com.ixdaro.agg.impl.ComparableMaxFunction;
import com.ixdaro.agg.impl.PopulationStdAggregateFunction;
import com.ixdaro.agg.impl.PopulationVarianceAggregateFunction;
import com.ixdaro.agg.impl.SampleStdAggregateFunction;
import com.ixdaro.agg.impl.SampleVarianceAggregateFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.syvirel.fwk.types.impl.VariablePlugin;

/**
 * Plugin declaration.
 */
public class GenericAggregationFunctionPlugin extends VariablePlugin<IGenericAggregationFunction> {

	/**
	 * Constructor.
	 */
	public GenericAggregationFunctionPlugin() {
		// Each function is built with its no-argument constructor, which fixes its key;
		// DistinctCountSupportingRemovalsFunction, for example, passes its PLUGIN_KEY to the
		// superclass there.
		add(new CountFunction());
		add(new TimestampFunction());
		add(new SumFunction());
		add(new SquareSumFunction());
		add(new MultiplyFunction());
		add(new AvgFunction());
		add(new MedianFunction());
		add(new PercentileFunction());
		add(new ShortFunction());
		add(new LongFunction());
		add(new CopyFunction());
		add(new MaxHistoryFunction());
		add(new MinHistoryFunction());
		add(new GrossSumFunction());
		add(new MaxFunction());
		add(new MinFunction());
		add(new DistinctCountFunction());
		add(new DistinctCountSupportingRemovalsFunction());
		add(new SingleValueFunction());
		add(new SumProductFunction());
		add(new SampleVarianceAggregateFunction());
		add(new SampleStdAggregateFunction());
		add(new PopulationVarianceAggregateFunction());
		add(new PopulationStdAggregateFunction());
		add(new ComparableMaxFunction());
	}
}
