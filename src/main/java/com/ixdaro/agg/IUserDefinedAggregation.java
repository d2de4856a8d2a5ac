package com.ixdaro.agg;

import com.selsaren.agg.IMultiSourceAggregation;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.serialization.SerializableFunction;

/**
 * An aggregation with a {@link IUserDefinedAggregateFunction user-defined aggregation function}.
 */
public interface IUserDefinedAggregation extends IMultiSourceAggregation {

	/**
	 * @return the types of the values of the buffer of an aggregate
	 */
	int[] getBufferTypes();

	/**
	 * @return the function turning the buffer of an aggregate into the aggregated value
	 */
	SerializableFunction<IArrayReader, ?> getTerminateFunction();

}
