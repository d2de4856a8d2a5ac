package io.vallarel.directquery.plugin;

import com.selsaren.agg.IGenericAggregationFunction;

import java.util.List;

/**
 * Base class of the DirectQuery plugins, registered into the Vallarel platform.
 */
public abstract class DirectQueryPlugin {

	/**
	 * Keys of the aggregation functions used by the Vallarel sum-product measures, each performed in SQL as a sum
	 * product.
	 */
	public static final List<String> VALLAREL_SUM_PRODUCT_KEYS =
			List.of(IGenericAggregationFunction.SUM_PRODUCT_FUNCTION_PLUGIN_KEY);

	/**
	 * Constructor.
	 */
	protected DirectQueryPlugin() {
		// nothing to initialize
	}

	/**
	 * @return the name of the plugin
	 */
	public abstract String getName();

}
