package com.ixdaro.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.impl.AAggregation;
import com.selsaren.agg.impl.AAggregationBinding;
import com.selsaren.agg.impl.AAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

/**
 * The "COMPARABLE_MAX" aggregation function: keeps the greatest of the contributed {@link Comparable} objects, by
 * their natural order. Null contributions are skipped. A maximum cannot be undone without the contributions.
 */
public class ComparableMaxFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60_000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = COMPARABLE_MAX_PLUGIN_KEY;

	/** Constructor. */
	public ComparableMaxFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	/**
	 * The maximum is one of the contributed objects.
	 */
	@Override
	protected int getAggregatedType(final int sourceType) {
		// The result type is an object whatever the source type, since the stored maximum is a
		// contributed object.
		return Types.TYPE_OBJECT;
	}

	@Override
	protected IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		// Each aggregated field gets its own aggregation.
		return new ComparableMaxAggregation(sourceIdentifier, this, sourceType);
	}

	/** Max of the objects of one field, stored in a chunk of objects. */
	protected static class ComparableMaxAggregation extends AAggregation<ComparableMaxFunction> {

		private static final long serialVersionUID = 60_000L;

		public ComparableMaxAggregation(final String id, final ComparableMaxFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_OBJECT);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// A chunk of objects, because any Comparable may be stored.
			return ChunkFactories.objectChunkFactory(isTransient, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ComparableMaxBinding(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// The maximum of partial maximums is the maximum of all the values.
			return new ComparableMaxBinding(source, destination);
		}
	}

	/** Keeps the greatest of comparable objects; null sources are copied as null and otherwise skipped. */
	public static class ComparableMaxBinding extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		/** Destination array, read */
		protected final IArrayReader outputReader;

		protected ComparableMaxBinding(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
			// The destination must also be readable; a writer that is not an IArrayReader throws
			// ClassCastException here.
			this.outputReader = (IArrayReader) output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Unlike aggregate, this writes a null source as null.
			this.output.write(to, this.input.read(from));
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void aggregate(final int from, final int to) {
			final Object value = this.input.read(from);
			// A null contribution never changes the aggregate.
			if (value != null) {
				final Object max = this.outputReader.read(to);
				// An aggregate that only received nulls takes the first value.
				if (max == null || ((Comparable) value).compareTo(max) > 0) {
					// The test is strictly greater, so among equal values the one stored first is
					// kept. Values whose classes cannot be compared make compareTo throw
					// ClassCastException.
					this.output.write(to, value);
				}
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Always throws, so aggregates of this function never support removal.
			throw new UnsupportedOperationException("A " + PLUGIN_KEY + " aggregate cannot remove a value");
		}
	}

}
