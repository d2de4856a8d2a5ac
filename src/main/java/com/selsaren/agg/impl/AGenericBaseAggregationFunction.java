package com.selsaren.agg.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.chunk.impl.ChunkMarked;
import com.selsaren.chunk.impl.ChunkMarkedVector;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkFactory;

/**
 * Basic generic aggregation function implementation for a single input and aggregated value
 *
 * @param <AggregateT> The type of the aggregated value
 * @param <InputT>     The type of the input value
 *
 */
@Deprecated(forRemoval = true, since = "6.0.0")
@DeprecatedApi(forRemoval = "6.1.0", rationale = "Remove redundant API with performance overhead")
public abstract class AGenericBaseAggregationFunction<AggregateT, InputT> extends AAggregationFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	/**
	 * Returned for every source type, so the aggregated type does not depend on the input type.
	 */
	protected int aggregateType;

	protected AGenericBaseAggregationFunction(String key) {
		// With no explicit type, aggregates are stored as objects.
		this(key, Types.TYPE_OBJECT);
	}

	/**
	 * Generic constructor (aggregated type must be passed directly in the constructor)
	 *
	 * @param key            The key of this plugin
	 * @param aggregatedType The type of the aggregated value (only basic types are allowed)
	 */
	protected AGenericBaseAggregationFunction(String key, int aggregatedType) {
		super(key);

		this.aggregateType = aggregatedType;
	}

	@Override
	public Object key() {
		// Overrides key() to return the plugin name field directly.
		return this.name;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		return this.aggregateType;
	}

	/**
	 * Either updates the aggregate in place or replaces it, keeping the writable flag accurate for
	 * the stored value.
	 */
	protected void aggregate(boolean mustClone, IArrayWriter output, int toPosition, boolean removal, AggregateT aggregate, InputT input) {
		AggregateT result;

		// A read-only aggregate may be shared, so it is cloned, stored and flagged writable before
		// being mutated.
		if (mustClone) {
			aggregate = this.unsafeCloneAggregate(output, aggregate);
			output.write(toPosition, aggregate);
			output.writeBoolean(toPosition, true);
		}

		result = this.aggregate(output, toPosition, removal, aggregate, input);

		// A new instance came back, so it is stored and flagged read only, since this function
		// cannot tell whether the instance is shared.
		if (result != aggregate) {
			output.write(toPosition, result);
			output.writeBoolean(toPosition, false);
		}
	}

	/**
	 * Updates the aggregate with the passed input value.
	 * <p>
	 * Note: This MUST be implemented such that it can handles a null aggregate.
	 * </p>
	 *
	 * @param output        The output storage layer where the aggregate is held. Note: this can be used to efficiently create
	 *                      clones.
	 * @param toPosition    The position on the output storage that should be updated
	 * @param removal       Should the input be removed from the aggregate or not.
	 * @param aggregate     The current aggregate to update
	 * @param inputValue    The new input value to apply
	 * @return the new aggregate.
	 */
	protected abstract AggregateT aggregate(IArrayWriter output, int toPosition, boolean removal, AggregateT aggregate, InputT inputValue);

	/**
	 * Same clone-then-update protocol as aggregate, applied to merging two aggregates.
	 */
	protected void merge(boolean mustClone, IArrayWriter output, int toPosition, boolean removal, AggregateT mainAggregate, AggregateT contributedAggregate) {
		AggregateT result;

		if (mustClone) {
			mainAggregate = this.unsafeCloneAggregate(output, mainAggregate);
			output.write(toPosition, mainAggregate);
			output.writeBoolean(toPosition, true);
		}

		result = this.merge(output, toPosition, removal, mainAggregate, contributedAggregate);

		// A replaced result is stored read only so the next update clones it first.
		if (result != mainAggregate) {
			output.write(toPosition, result);
			output.writeBoolean(toPosition, false);
		}
	}

	/**
	 * Merges the contributed aggregate into the current aggregate.
	 * <p>
	 * Note: This MUST be implemented such that it can handles a null aggregate and contributed aggregate.
	 * </p>
	 *
	 * @param output        The output storage layer where the aggregate is held. Note: this can be used to efficiently create
	 *                      clones.
	 * @param toPosition            The position on the output storage that should be updated
	 * @param removal               Should the input be removed from the aggregate or not.
	 * @param mainAggregate         The current aggregate to update
	 * @param contributedAggregate  The new contributed aggregate to merge.
	 * @return The new aggregate.
	 */
	protected abstract AggregateT merge(IArrayWriter output, int toPosition, boolean removal, AggregateT mainAggregate, AggregateT contributedAggregate);

	/**
	 * Clones an aggregate to make it writable.
	 *
	 * @param output    The output storage layer where the aggregate is held. Note: this can be used to efficiently create
	 *                  clones.
	 * @param aggregate the original aggregate
	 * @return a writable clone of the aggregate
	 */
	protected abstract AggregateT unsafeCloneAggregate(IArrayWriter output, AggregateT aggregate);

	@Override
	public IAggregation createAggregation(final String fieldName, final int datatypeAsIndicatedInDictionary) {
		return new GenericAggregation(fieldName, datatypeAsIndicatedInDictionary, this.aggregateType);
	}

	/**
	 * Basic aggregation implementation
	 *
	 */
	protected class GenericAggregation extends AAggregation<IAggregationFunction> {

		/**
		 * Constructor
		 *
		 * @param fieldName         The internal field name on which this aggregation operates.
		 * @param sourceDataType    The type of the values read on the input storage.
		 * @param aggregatedType    The type of the aggregated values.
		 */
		public GenericAggregation(String fieldName, int sourceDataType, int aggregatedType) {
			super(fieldName, AGenericBaseAggregationFunction.this, sourceDataType, aggregatedType);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(boolean isTransient, IAllocationSettings allocationSettings) {
			// Primitive array aggregates get vector chunks; every other type is stored as objects,
			// each paired with a boolean writable-flag chunk.
			switch (ExtendedContentType.fromType(this.getAggregatedDataType())) {
				case DOUBLE_ARRAY:
				case FLOAT_ARRAY:
				case LONG_ARRAY:
				case INTEGER_ARRAY:
					return new ChunkFactory<>(
							isTransient,
							allocationSettings,
							(allocator, settings, size) -> {
								// Cast assumes the allocator returns a vector chunk for array
								// types.
								final IVectorChunk chunk = (IVectorChunk) allocator.allocateChunk(getAggregatedDataType(), size, allocationSettings);

								return new ChunkMarkedVector(chunk, allocator.allocateChunkBoolean(size));
							});
				default:
					return new ChunkFactory<>(
							isTransient,
							allocationSettings,
							(alloc, settings, chunkSize) -> {
								return new ChunkMarked<>(alloc.allocateChunkObject(chunkSize), alloc.allocateChunkBoolean(chunkSize));
							});
			}
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter output) {
			return new GenericBinding(source, output);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter output) {
			return new GenericAggregationBinding(source, output);
		}
	}

	/**
	 * Binding for basic aggregation implementation
	 *
	 */
	protected class GenericBinding extends AAggregationBinding {

		protected final IArrayReader source;

		protected final IArrayWriter output;

		protected final IArrayReader outputReader;

		protected GenericBinding(IArrayReader source, IArrayWriter output) {
			this.source = source;
			this.output = output;
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void copy(int from, int to) {
			final InputT value = (InputT) this.source.read(from);

			// Copy aggregates the input into a null aggregate with no clone, so the target is
			// rebuilt from this single value.
			AGenericBaseAggregationFunction.this.aggregate(false, this.output, to, false, null, value);
		}

		@Override
		public void aggregate(int from, int to) {
			final InputT value = (InputT) this.source.read(from);
			final AggregateT mainAggregate = (AggregateT) this.outputReader.read(to);

			// A null aggregate needs no clone, since aggregate must accept null and produce a
			// fresh value.
			final boolean mustClone = !this.outputReader.readBoolean(to) && mainAggregate != null;

			AGenericBaseAggregationFunction.this.aggregate(mustClone, this.output, to, false, mainAggregate, value);
		}

		@Override
		public void disaggregate(int from, int to) {
			final InputT value = (InputT) this.source.read(from);
			final AggregateT mainAggregate = (AggregateT) this.outputReader.read(to);

			final boolean mustClone = !this.outputReader.readBoolean(to) && mainAggregate != null;

			// Identical to aggregate except that removal is true.
			AGenericBaseAggregationFunction.this.aggregate(mustClone, this.output, to, true, mainAggregate, value);
		}
	}

	/**
	 * Binding for basic aggregation implementation
	 *
	 */
	protected class GenericAggregationBinding extends AAggregationBinding {

		protected final IArrayReader source;

		protected final IArrayWriter output;

		protected final IArrayReader outputReader;

		protected GenericAggregationBinding(IArrayReader source, IArrayWriter output) {
			this.source = source;
			this.output = output;
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void copy(int from, int to) {
			final AggregateT aggregate = (AggregateT) this.source.read(from);

			// Shares the source aggregate instance, so it is flagged read only and any later
			// update clones it first.
			this.output.write(to, aggregate);
			this.output.writeBoolean(to, false);
		}

		@Override
		public void aggregate(int fromPosition, int toPosition) {
			final AggregateT fromCloneable = (AggregateT) this.source.read(fromPosition);
			final AggregateT mainAggregate = (AggregateT) this.outputReader.read(toPosition);

			// Clones only existing read-only aggregates before merging the contributed one into
			// them.
			final boolean mustClone = !this.outputReader.readBoolean(toPosition) && mainAggregate != null;

			AGenericBaseAggregationFunction.this.merge(mustClone, this.output, toPosition, false, mainAggregate, fromCloneable);
		}

		@Override
		public void disaggregate(int fromPosition, int toPosition) {
			final AggregateT fromCloneable = (AggregateT) this.source.read(fromPosition);
			final AggregateT mainAggregate = (AggregateT) this.outputReader.read(toPosition);

			final boolean mustClone = !this.outputReader.readBoolean(toPosition) && mainAggregate != null;

			AGenericBaseAggregationFunction.this.merge(mustClone, this.output, toPosition, true, mainAggregate, fromCloneable);
		}

	}
}
