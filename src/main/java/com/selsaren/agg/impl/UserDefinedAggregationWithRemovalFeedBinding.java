package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.serialization.SerializableBiConsumer;

/**
 * {@link UserDefinedAggregationFeedBinding} that removes contributions with a decontributor.
 */
public class UserDefinedAggregationWithRemovalFeedBinding extends UserDefinedAggregationFeedBinding {

	/** Removes the values of a source row from a buffer. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor;

	/**
	 * @param sources the cursor over the source columns
	 * @param aggregates the column of the buffers
	 * @param contributor adds the values of a source row to a buffer
	 * @param decontributor removes the values of a source row from a buffer
	 */
	public UserDefinedAggregationWithRemovalFeedBinding(
			final ICompositeColumnCursor sources,
			final ICompositeColumn aggregates,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor) {
		super(sources, aggregates, contributor);
		// The decontributor has to undo exactly what the contributor adds, or removed rows leave
		// traces in the buffer.
		this.decontributor = decontributor;
	}

	@Override
	public void disaggregate(final int from, final int to) {
		// Same positioning as aggregate: both cursors sit on their rows before the decontributor
		// reads the source and changes the buffer.
		this.sources.moveToRow(from);
		this.buffers.moveToRow(to);
		this.decontributor.accept(this.sources, this.buffers);
	}

}
