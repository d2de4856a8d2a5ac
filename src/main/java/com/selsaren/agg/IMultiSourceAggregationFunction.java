package com.selsaren.agg;

import com.syvirel.fwk.Registry;

import java.util.List;

/**
 * Interface for aggregation functions taking several fields in parameter.
 *
 */
public interface IMultiSourceAggregationFunction extends IGenericAggregationFunction {
	/**
	 * Helper method to retrieve the aggregated type.
	 *
	 * @param pluginKey the key of the aggregation function
	 * @param sourceTypes the types of the input
	 * @return the output type of the aggregation function
	 */
	static int retrieveType(String pluginKey, int[] sourceTypes) {
		// Lookup goes through the generic registry key, so single-source functions registered
		// there are found as well.
		final IGenericAggregationFunction function = Registry.getPluginValue(IGenericAggregationFunction.class,
				pluginKey);
		// The whole array is passed through, so its length must match what the function accepts.
		return function.getAggregatedType(sourceTypes);
	}

	/**
	 * Narrows the return type to the multi-source aggregation.
	 */
	@Override
	IMultiSourceAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);
}
