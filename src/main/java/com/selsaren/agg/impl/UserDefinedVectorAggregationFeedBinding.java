package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.serialization.SerializableBiConsumer;

/**
 * {@link UserDefinedAggregationFeedBinding} of a user-defined aggregation whose buffers hold vectors.
 */
public class UserDefinedVectorAggregationFeedBinding extends UserDefinedAggregationFeedBinding {

	/**
	 * The indexes of the vectors in the buffers. The contributor keeps their marks itself: a vector
	 * written as read is shared, one got from {@link IWritableBuffer#allocateVector} is writable.
	 */
	protected final int[] vectorIndexes;

	/**
	 * @param sources the cursor over the source columns
	 * @param aggregates the column of the buffers
	 * @param contributor adds the values of a source row to a buffer
	 * @param vectorIndexes the indexes of the vectors in the buffers
	 */
	public UserDefinedVectorAggregationFeedBinding(
			final ICompositeColumnCursor sources,
			final ICompositeColumn aggregates,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			final int[] vectorIndexes) {
		super(sources, aggregates, contributor);
		// No marking step is added here: a feed copy resets the buffer and the contributor marks
		// each vector it writes.
		this.vectorIndexes = vectorIndexes;
	}

}
