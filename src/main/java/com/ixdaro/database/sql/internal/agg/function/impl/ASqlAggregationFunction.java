package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.Types;

/**
 * Helper class for SQL aggregations.
 *
 */
public abstract class ASqlAggregationFunction implements ISqlAggregationFunction {

	protected ASqlAggregationFunction() {
	}

	/**
	 * Creates an exception to signal that the given aggregation function is not compatible with
	 * the source data type of a column.
	 * @param aggregationKey    The key of the aggregation.
	 * @param type              The native type ID of the incompatible column.
	 * @return An {@link IxdaRoRuntimeException}.
	 */
	protected static IxdaRoRuntimeException unsupportedSourceType(final String aggregationKey, final int type) {
		// Types.toString turns the native type ID into a readable name for the message.
		return new IxdaRoRuntimeException(aggregationKey + " does not support the following source type: " + Types.toString(type));
	}
}
