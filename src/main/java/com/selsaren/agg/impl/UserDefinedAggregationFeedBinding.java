package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.serialization.SerializableBiConsumer;

/**
 * Binding feeding the source rows of a user-defined aggregation into its buffers: the contributor
 * reads the row of the sources and updates the buffer of the aggregate.
 */
public class UserDefinedAggregationFeedBinding extends AAggregationBinding {

	/** The cursor over the source columns. */
	protected final ICompositeColumnCursor sources;

	/** The cursor over the buffers of the aggregates. */
	protected final ICompositeColumnCursor buffers;

	/** Adds the values of a source row to a buffer. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;

	/**
	 * @param sources the cursor over the source columns
	 * @param aggregates the column of the buffers
	 * @param contributor adds the values of a source row to a buffer
	 */
	public UserDefinedAggregationFeedBinding(
			final ICompositeColumnCursor sources,
			final ICompositeColumn aggregates,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor) {
		// The source cursor is the caller's own, not a new one; this binding moves it to every row
		// it reads.
		this.sources = sources;
		this.buffers = aggregates.createCursor();
		this.contributor = contributor;
	}

	/**
	 * The buffer of the aggregate is reset to its defaults, then given the source row.
	 */
	@Override
	public void copy(final int from, final int to) {
		this.sources.moveToRow(from);
		// Resetting first makes a copy hold this row's contribution alone, whatever the buffer
		// held before.
		this.buffers.resetValues(to);
		this.contributor.accept(this.sources, this.buffers);
	}

	@Override
	public void aggregate(final int from, final int to) {
		this.sources.moveToRow(from);
		this.buffers.moveToRow(to);
		// Unlike copy, the buffer keeps its values and the contributor adds to them.
		this.contributor.accept(this.sources, this.buffers);
	}

	/**
	 * A user-defined aggregation without a decontributor cannot remove a contribution.
	 */
	@Override
	public void disaggregate(final int from, final int to) {
		// Always throws; only the subclass with a decontributor supports removal.
		throw new UnsupportedOperationException("This user-defined aggregation does not support the removal of contributions.");
	}

}
