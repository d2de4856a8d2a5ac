package com.selsaren.agg;

import java.util.List;

/**
 * Interface for all aggregation function plugins.
 *
 */
public interface IAggregationFunction extends IGenericAggregationFunction {
	/** Key for average aggregation */
	String AVG_FUNCTION_PLUGIN_KEY = "AVG";
	/** Key for median aggregation */
	String MEDIAN_FUNCTION_PLUGIN_KEY = "MEDIAN";
	/** Key for minimum aggregation */
	String MIN_FUNCTION_PLUGIN_KEY = "MIN";
	/** Key for full history minimum aggregation */
	String MIN_HISTORY_FUNCTION_PLUGIN_KEY = "MIN_HISTORY";
	/** Key for maximum aggregation */
	String MAX_FUNCTION_PLUGIN_KEY = "MAX";
	/** Key for full history maximum aggregation */
	String MAX_HISTORY_FUNCTION_PLUGIN_KEY = "MAX_HISTORY";
	/** Key for sum aggregation */
	String SUM_FUNCTION_PLUGIN_KEY = "SUM";
	/** Key for count aggregation */
	String COUNT_FUNCTION_PLUGIN_KEY = "COUNT";
	/** Key for short integer aggregation */
	String SHORT_FUNCTION_PLUGIN_KEY = "SHORT";
	/** Key for timestamp aggregation */
	String TIMESTAMP_FUNCTION_PLUGIN_KEY = "TIMESTAMP";
	/** Key for gross sum aggregation */
	String GROSS_SUM_FUNCTION_PLUGIN_KEY = "GROSS_SUM";
	/** Key for copy aggregation */
	String COPY_FUNCTION_PLUGIN_KEY = "COPY";
	/** Key for multiplication aggregation */
	String MULTIPLY_FUNCTION_PLUGIN_KEY = "MULTIPLY";
	/** Key for long integer aggregation */
	String LONG_FUNCTION_PLUGIN_KEY = "LONG";
	/** Key for square sum aggregation */
	String SQUARE_SUM_FUNCTION_PLUGIN_KEY = "SQ_SUM";
	/** Key for distinct count aggregation */
	String DISTINCT_COUNT_PLUGIN_KEY = "DISTINCT_COUNT";
	/** Key for full history distinct count aggregation */
	String DISTINCT_COUNT_HISTORY_PLUGIN_KEY = "DISTINCT_COUNT_HISTORY";
	/** Key for single value aggregation */
	String SINGLE_VALUE_PLUGIN_KEY = "SINGLE_VALUE";
	/** Key for population variance aggregation */
	String POPULATION_VAR_PLUGIN_KEY = "POP_VAR";
	/** Key for population standard deviation aggregation */
	String POPULATION_STD_PLUGIN_KEY = "POP_STD";
	/** Key for sample variance aggregation */
	String SAMPLE_VAR_PLUGIN_KEY = "SAMPLE_VAR";
	/** Key for sample standard deviation aggregation */
	String SAMPLE_STD_PLUGIN_KEY = "SAMPLE_STD";
	/** Key for maximum of comparable objects aggregation */
	String COMPARABLE_MAX_PLUGIN_KEY = "COMPARABLE_MAX";

	/**
	 * Narrows the return type so callers holding a single-source function get an IAggregation back
	 * without casting.
	 */
	@Override
	IAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

	/**
	 * Helper method to retrieve the aggregated type.
	 *
	 * @param pluginKey  the key of the aggregation function
	 * @param sourceType the type of the input
	 * @return the output type of the aggregation function
	 */
	static int retrieveType(String pluginKey, int sourceType) {
		// The plugin is looked up under the generic interface, so any registered function, single
		// or multi source, can answer here.
		final IGenericAggregationFunction function = IGenericAggregationFunction.getFunction(pluginKey);
		// The single source type is wrapped in a one-element array; single-source functions reject
		// arrays of any other length.
		return function.getAggregatedType(new int[] { sourceType });
	}
}
