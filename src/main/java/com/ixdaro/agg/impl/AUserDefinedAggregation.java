package com.ixdaro.agg.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.ixdaro.agg.IUserDefinedAggregation;
import com.selsaren.agg.impl.AMultiSourceAggregation;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.impl.ChunkComposite;
import com.selsaren.serialization.SerializableFunction;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkFactory;
import com.selsaren.store.impl.ChunkSet;

import java.util.List;

/**
 * Aggregation of a {@link IUserDefinedAggregateFunction user-defined aggregation function}: each aggregate is a buffer
 * of several values, stored in a composite chunk, and the aggregated value is the result of the terminate function
 * applied to the buffer. The bindings are given by the function.
 */
public abstract class AUserDefinedAggregation extends AMultiSourceAggregation implements IUserDefinedAggregation {

	/** Serial version UID */
	private static final long serialVersionUID = 60_000L;

	/** The types of the values of the buffer. */
	protected final int[] bufferTypes;

	/** Turns a buffer into the aggregated value. */
	protected final SerializableFunction<IArrayReader, ?> terminateFunction;

	/**
	 * @param sourceIdentifiers the names of the aggregated fields
	 * @param sourceTypes the types of the aggregated fields
	 * @param aggregationFunction the function of this aggregation
	 * @param bufferTypes the types of the values of the buffer
	 * @param terminateFunction turns a buffer into the aggregated value
	 * @param outputType the type of the aggregated values
	 */
	protected AUserDefinedAggregation(
			final List<String> sourceIdentifiers,
			final int[] sourceTypes,
			final IUserDefinedAggregateFunction aggregationFunction,
			final int[] bufferTypes,
			final SerializableFunction<IArrayReader, ?> terminateFunction,
			final int outputType) {
		super(sourceIdentifiers, sourceTypes, outputType, aggregationFunction);
		this.bufferTypes = bufferTypes;
		this.terminateFunction = terminateFunction;
	}

	@Override
	public int[] getBufferTypes() {
		return this.bufferTypes;
	}

	@Override
	public SerializableFunction<IArrayReader, ?> getTerminateFunction() {
		return this.terminateFunction;
	}

	/**
	 * Creates composite chunks, with a chunk of the matching type for each value of the buffer.
	 */
	@Override
	public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
		// One factory per buffer value, in buffer order, so column i of each composite chunk holds
		// value i of the buffer.
		final IChunkFactory<?>[] factories = new IChunkFactory<?>[this.bufferTypes.length];
		for (int i = 0; i < factories.length; ++i) {
			final int type = this.bufferTypes[i];
			// Array types get marked vector chunks; every other type gets a plain chunk allocated
			// with that type.
			if (Types.isArray(type)) {
				factories[i] = ChunkFactories.chunkMarkedVectorFactory(type, isTransient, allocationSettings);
			} else {
				// The type is a fresh local on each iteration, so each lambda allocates its own
				// type.
				factories[i] = new ChunkFactory<Object>(isTransient, allocationSettings,
						(allocator, settings, size) -> (IChunk<Object>) allocator.allocateChunk(type, size, settings));
			}
		}
		// Every composite chunk gets its own ChunkSet, but all of them share this one array of
		// factories.
		return new ChunkFactory<IArrayReader>(isTransient, allocationSettings,
				(allocator, settings, size) -> new ChunkComposite(new ChunkSet(factories, size, factories.length)));
	}

}
