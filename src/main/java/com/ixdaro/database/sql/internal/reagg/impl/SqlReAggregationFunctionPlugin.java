package com.ixdaro.database.sql.internal.reagg.impl;

import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * Plugin that registers default {@link ISqlReAggregationFunction sql re-aggregation functions}.
 *
 */
public class SqlReAggregationFunctionPlugin extends Plugin<ISqlReAggregationFunction> {

	public SqlReAggregationFunctionPlugin() {
		super();

		// Add the default re-aggregations
		this.add(new AvgReAggregationFunction());
		// Each function is registered under its own key, so two functions with the same key would
		// conflict in the registry.
		this.add(new CountReAggregationFunction());
		this.add(new GrossReAggregationFunction());
		this.add(new LongReAggregationFunction());
		this.add(new MaxReAggregationFunction());
		this.add(new MinReAggregationFunction());
		this.add(new ShortReAggregationFunction());
		this.add(new SquareSumReAggregationFunction());
		this.add(new SumReAggregationFunction());

		// This is the only function built with an explicit key; the same class could be registered
		// again under another key.
		this.add(new SumProductReAggregationFunction("SUM_PRODUCT"));
	}

	/**
	 * Check that a plugin for <b>key</b> is registered.
	 * 
	 * @param key the key to retrieve an {@link ISqlReAggregationFunction} from
	 * @return {@code true} if a plugin is found for <b>key</b>, {@code false} otherwise
	 *
	 * @see Registry#getPlugin(Class)
	 * @see IPlugin#valueOf(Object)
	 * @see IPlugin#isValid(Object)
	 */
	public static boolean canReAggregate(final Object key) {
		// This only asks the global registry whether the key is valid, so no exception is thrown
		// for an unknown key, unlike getReAggregation.
		return Registry.getRegistry().getPlugin(ISqlReAggregationFunction.class).isValid(key);
	}

	/**
	 * Get the re-aggregation function for <b>key</b>.
	 * 
	 * @param key the key to retrieve the function from
	 * @return the registered {@link ISqlReAggregationFunction re-aggregation function} to the provided <b>key</b>
	 * @throws IxdaRoRuntimeException if there is no registered re-aggregation for <b>key</b>
	 *
	 * @see Registry#getPlugin(Class)
	 * @see IPlugin#valueOf(Object)
	 */
	public static ISqlReAggregationFunction getReAggregation(final Object key) {
		final ISqlReAggregationFunction function = Registry.getRegistry()
				.getPlugin(ISqlReAggregationFunction.class)
				.valueOf(key);

		// A missing key becomes an explicit runtime exception that names the key, so callers never
		// receive null.
		if (function == null) {
			throw new IxdaRoRuntimeException("No ReAggregation registered for key " + key);
		}
		return function;
	}

}
