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
 * The "TIMESTAMP" aggregation function: the aggregate is the time, in milliseconds since the epoch, of its last
 * update.
 * <p>
 * The source values are not read: each contribution, added or removed, stamps the aggregate with the current time.
 * Partial aggregates merge into the latest of their timestamps; a null timestamp (none known) is skipped.
 */
public class TimestampFunction extends AAggregationFunction {

	/** Serial version UID. */
	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = TIMESTAMP_FUNCTION_PLUGIN_KEY;

	/** Constructor. */
	public TimestampFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// The result is a nullable long whatever the source type, so a position never stamped
		// reads as null.
		return Types.TYPE_LONG_NULLABLE;
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		return new TimestampAggregation(sourceIdentifier, this, sourceType);
	}

	/** Time of the last update, stored as a nullable long. */
	protected static class TimestampAggregation extends AAggregation<TimestampFunction> {

		public TimestampAggregation(final String id, final TimestampFunction aggFun, final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IChunkFactory<?> createChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings) {
			return ChunkFactories.longChunkFactory(isTransient, allocationSettings, true);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			// The source column is not passed on, since a stamp never depends on the source
			// values.
			return new TimestampBinding(destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			// Partial aggregates merge by keeping the greatest timestamp, which is the latest
			// update.
			return new TimestampAggregatesBinding(source, destination);
		}
	}

	/** Stamps the aggregate with the current time; the source position is not read. */
	public static class TimestampBinding extends AAggregationBinding {

		/** Destination array */
		protected final IArrayWriter output;

		protected TimestampBinding(final IArrayWriter output) {
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Wall-clock time, so two updates within the same millisecond get the same stamp.
			this.output.writeLong(to, System.currentTimeMillis());
		}

		@Override
		public void aggregate(final int from, final int to) {
			this.output.writeLong(to, System.currentTimeMillis());
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// A removal is an update too.
			this.output.writeLong(to, System.currentTimeMillis());
		}
	}

	/** Keeps the latest of the timestamps merged; removing one is an update, stamped with the current time. */
	public static class TimestampAggregatesBinding extends MaxFunction.MaxBindingLong {

		protected TimestampAggregatesBinding(final IArrayReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// A maximum cannot be undone without the other stamps, so a removal is stamped as a
			// new update instead.
			this.output.writeLong(to, System.currentTimeMillis());
		}
	}
}
