package com.selsaren.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableBuffer;
import com.selsaren.column.ICompositeColumn;
import com.selsaren.column.ICompositeColumnCursor;
import com.selsaren.column.ICompositeReadableColumn;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.vector.IVector;

/**
 * {@link UserDefinedAggregationBinding} of a user-defined aggregation whose buffers hold vectors.
 */
public class UserDefinedVectorAggregationBinding extends UserDefinedAggregationBinding {

	/** The indexes of the vectors in the buffers. */
	protected final int[] vectorIndexes;

	/**
	 * @param source the column of the merged buffers
	 * @param aggregates the column of the buffers merged into
	 * @param merger merges a buffer into another
	 * @param vectorIndexes the indexes of the vectors in the buffers
	 */
	public UserDefinedVectorAggregationBinding(
			final ICompositeReadableColumn source,
			final ICompositeColumn aggregates,
			final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			final int[] vectorIndexes) {
		super(source, aggregates, merger);
		// The array is kept as given, so later changes to it by the caller change which vectors
		// are marked.
		this.vectorIndexes = vectorIndexes;
	}

	/**
	 * The copied vectors are shared with the source buffer: they are marked so, and a later merge
	 * changes a copy of them.
	 */
	@Override
	public void copy(final int from, final int to) {
		super.copy(from, to);
		// super.copy moves only the source cursor, so the buffer cursor has to be moved to the
		// copied row before its vectors are marked.
		this.buffers.moveToRow(to);
		shareVectors(this.buffers, this.vectorIndexes);
	}

	/**
	 * Marks the vectors of the current buffer of a cursor as shared, i.e. not writable in place.
	 *
	 * @param buffers the cursor on the buffer
	 * @param vectorIndexes the indexes of the vectors in the buffer
	 */
	static void shareVectors(final ICompositeColumnCursor buffers, final int[] vectorIndexes) {
		for (final int index : vectorIndexes) {
			final IVector vector = buffers.readVector(index);
			// Null vectors and ones already shared are left alone; writing a vector back as read
			// marks it shared.
			if (vector != null && buffers.isVectorWritable(index)) {
				buffers.write(index, vector);
			}
		}
	}

}
