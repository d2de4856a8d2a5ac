package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.ChunkFactories;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;

/**
 * The "COUNT" aggregation function: counts the contributions, whatever their values.
 * <p>
 * The source values are not read, so the count can be bound with no source at all (the contributors count of an
 * aggregate store). Partial counts are summed.
 */
public class CountFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = COUNT_FUNCTION_PLUGIN_KEY;

	/** Constructor. */
	public CountFunction() {
		// The key passed up is the same one key() returns.
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Any source can be counted, and a count is never null.
		return Types.TYPE_LONG;
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		return new CountAggregation(sourceIdentifier, this, sourceType);
	}

	/** Count of contributions, stored as a long. */
	protected static class CountAggregation extends AAggregation<CountFunction> {

		public CountAggregation(final String id, final CountFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// The last argument is nullability: a count always has a value, so its chunks are not
			// nullable.
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, false);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			// Only the destination is bound, so the count works with no source, and a source value
			// is never read.
			return new CountBinding(destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial counts are added up.
			return new SumFunction.SumBindingLong(source, destination);
		}
	}

	/** Adds one per contribution; the source position is not read. */
	public static class CountBinding extends AAggregationBinding {

		/** Destination array */
		protected final IArrayWriter output;

		protected CountBinding(final IArrayWriter output) {
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Starting a cell from one contribution gives a count of 1, whatever the source holds,
			// null included.
			this.output.writeLong(to, 1L);
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Each contribution adds one. Three contributions and then one removal leave 2.
			this.output.addLong(to, 1L);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// A removal takes back the one its contribution added.
			this.output.addLong(to, -1L);
		}
	}
}
