package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.column.ICompositeReadableColumn;
import com.selsaren.serialization.SerializableBiConsumer;

/**
 * Binding merging the buffers of a user-defined aggregation into other buffers with its merger.
 */
public class UserDefinedAggregationBinding extends AAggregationBinding {

	/** The cursor over the merged buffers. */
	protected final ICompositeColumnCursor sources;

	/** The column of the buffers merged into. */
	protected final ICompositeColumn aggregates;

	/** The cursor over the buffers merged into. */
	protected final ICompositeColumnCursor buffers;

	/** Merges a buffer into another. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;

	/**
	 * @param source the column of the merged buffers
	 * @param aggregates the column of the buffers merged into
	 * @param merger merges a buffer into another
	 */
	public UserDefinedAggregationBinding(
			final ICompositeReadableColumn source,
			final ICompositeColumn aggregates,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger) {
		// Both cursors are made once and moved on every call, so concurrent calls on one binding
		// would move each other's cursors.
		this.sources = source.createCursor();
		this.aggregates = aggregates;
		this.buffers = aggregates.createCursor();
		this.merger = merger;
	}

	/**
	 * The values of the source buffer are copied into the buffer of the aggregate.
	 */
	@Override
	public void copy(final int from, final int to) {
		this.sources.moveToRow(from);
		// The column copies from the cursor's current row, so the cursor must be moved first.
		this.aggregates.copy(to, this.sources);
	}

	@Override
	public void aggregate(final int from, final int to) {
		this.sources.moveToRow(from);
		this.buffers.moveToRow(to);
		// Both cursors must be on their rows before the merger runs: it reads one buffer through
		// the first and writes the other through the second.
		this.merger.accept(this.sources, this.buffers);
	}

	/**
	 * Merged buffers are never removed.
	 */
	@Override
	public void disaggregate(final int from, final int to) {
		// Always throws, so this binding only fits aggregates that never lose a contribution.
		throw new UnsupportedOperationException("The buffers of a user-defined aggregation cannot be unmerged.");
	}

}
