package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.IChunkFactory;

/**
 * The "COPY" aggregation function: the aggregate is a copy of the last contributed value, of any type.
 * <p>
 * Removing a contribution leaves the copied value in place: without the other contributions there is nothing else to
 * copy.
 */
public class CopyFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = COPY_FUNCTION_PLUGIN_KEY;

	/** Constructor. */
	public CopyFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// The aggregate is one of the inputs.
		return sourceType;
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		return new CopyAggregation(sourceIdentifier, this, sourceType);
	}

	/** Copy of the values of one field, stored in a chunk of their type (objects but for numbers). */
	protected static class CopyAggregation extends AAggregation<CopyFunction> {

		public CopyAggregation(final String id, final CopyFunction aggFun, final int sourceType) {
			// Source and aggregated types are both sourceType, since the aggregate is one of the
			// inputs.
			super(id, aggFun, sourceType, sourceType);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			// The chunk is built for the aggregated type, which here equals the source type.
			return MaxFunction.scalarChunkFactory(getAggregatedDataType(), isTransient, allocationSettings);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBinding(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new CopyBinding(source, destination);
		}
	}

	/** Writes the value read, null included, over the aggregate. */
	public static class CopyBinding extends AAggregationBinding {

		/** Source array */
		protected final IArrayReader input;

		/** Destination array */
		protected final IArrayWriter output;

		protected CopyBinding(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Overwrites the aggregate, null included.
			this.output.write(to, this.input.read(from));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Each contribution overwrites the previous one, so the order of the calls decides the
			// result: the last one wins.
			this.output.write(to, this.input.read(from));
		}

		/**
		 * The aggregate may still hold the value of a contribution that has been removed.
		 */
		@Override
		public void disaggregate(final int from, final int to) {
			// The copied value stays.
		}
	}
}
