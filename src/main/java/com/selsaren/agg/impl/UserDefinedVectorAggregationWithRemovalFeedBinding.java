package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.serialization.SerializableBiConsumer;

/**
 * {@link UserDefinedVectorAggregationFeedBinding} that removes contributions with a decontributor.
 */
public class UserDefinedVectorAggregationWithRemovalFeedBinding extends UserDefinedVectorAggregationFeedBinding {

	/** Removes the values of a source row from a buffer. */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor;

	/**
	 * @param sources the cursor over the source columns
	 * @param aggregates the column of the buffers
	 * @param contributor adds the values of a source row to a buffer
	 * @param decontributor removes the values of a source row from a buffer
	 * @param vectorIndexes the indexes of the vectors in the buffers
	 */
	public UserDefinedVectorAggregationWithRemovalFeedBinding(
			final ICompositeColumnCursor sources,
			final ICompositeColumn aggregates,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor,
			final int[] vectorIndexes) {
		super(sources, aggregates, contributor, vectorIndexes);
		this.decontributor = decontributor;
	}

	@Override
	public void disaggregate(final int from, final int to) {
		// Both cursors are moved before the call because the decontributor receives the cursors
		// themselves. It reads the source values at row from and changes the buffer at row to,
		// whatever rows the cursors were on before.
		this.sources.moveToRow(from);
		this.buffers.moveToRow(to);
		// This mirrors the contributor passed to the superclass, with the same argument order:
		// source reader first, then the writable buffer.
		this.decontributor.accept(this.sources, this.buffers);
	}

}
