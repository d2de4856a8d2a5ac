package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.Types;

import java.util.List;
import java.util.stream.IntStream;

/**
 * {@link AUserDefinedAggregation} whose buffers hold vectors.
 */
public abstract class AUserDefinedVectorAggregation extends AUserDefinedAggregation {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** The indexes of the vectors (the values of an array type) in the buffer. */
	protected final int[] vectorIndexes;

	/**
	 * @param sourceIdentifiers the names of the aggregated fields
	 * @param sourceTypes the types of the aggregated fields
	 * @param aggregationFunction the function of this aggregation
	 * @param bufferTypes the types of the values of the buffer
	 * @param terminateFunction turns a buffer into the aggregated value
	 * @param outputType the type of the aggregated values
	 */
	protected AUserDefinedVectorAggregation(
			final List<String> sourceIdentifiers,
			final int[] sourceTypes,
			final IUserDefinedAggregateFunction aggregationFunction,
			final int[] bufferTypes,
			final SerializableFunction<IArrayReader, ?> terminateFunction,
			final int outputType) {
		super(sourceIdentifiers, sourceTypes, aggregationFunction, bufferTypes, terminateFunction, outputType);
		// The positions in the buffer whose type is an array, computed once. For example, buffer
		// types {long, array, double, array} give {1, 3}. With no array type the result is empty.
		this.vectorIndexes = IntStream.range(0, bufferTypes.length).filter(i -> Types.isArray(bufferTypes[i])).toArray();
	}

}
