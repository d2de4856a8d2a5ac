package com.selsaren.agg;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for all aggregation function plugins.
 *
 */
public interface IGenericAggregationFunction extends IPluginValue, Serializable {
	/** Key for sum product aggregation */
	String SUM_PRODUCT_FUNCTION_PLUGIN_KEY = "SUM_PRODUCT";

	/**
	 * Returns the <b>exact</b> {@link Types} type of the result of the aggregation for the given source type.
	 *
	 * @param sourceType the types of the sources to aggregate
	 * @return the type of result of this aggregation function, if source is of type 'sourceType'
	 */
	public int getAggregatedType(int[] sourceType);

	/**
	 * Creates an {@link IGenericAggregation} instance.
	 *
	 * @param sourceIdentifiers the id of the fields to aggregate
	 * @param sourceTypes       the input types
	 * @return An {@link IGenericAggregation} instance
	 */
	IGenericAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

	/**
	 * Return a modified version of this aggregation function that supports the use of the method
	 * {@link IAggregationBinding#disaggregate(int, int)}.
	 * <p>
	 * Note: If this {@link IGenericAggregationFunction} already has removal support then this instance should be returned
	 * without modification.
	 * </p>
	 *
	 * @return A modified version of this aggregation function supporting de-aggregation.
	 */
	IGenericAggregationFunction withRemovalSupport();

	/**
	 * Retrieve an {@link IAggregationFunction} plugin from its key.
	 *
	 * @param pluginKey the key of the plugin to retrieve
	 * @return the aggregation function plugin
	 * @param <T> The type of the returned aggregation function.
	 */
	@SuppressWarnings("unchecked")
	static <T extends IGenericAggregationFunction> T getFunction(String pluginKey) {
		// The cast is unchecked: a plugin of a different type than T only fails later, at the
		// caller's use site.
		return (T) Registry.getPluginValue(IGenericAggregationFunction.class, pluginKey);
	}
}
