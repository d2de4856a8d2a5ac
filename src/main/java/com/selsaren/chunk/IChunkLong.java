package com.selsaren.chunk;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.chunk.frequent.impl.FrequentLongChunk;
import com.ixdaro.chunk.frequent.impl.FrequentNullLongChunk;
import com.ixdaro.chunk.frequent.impl.NullableFrequentLongChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;

/**
 * Long chunk.
 */
public interface IChunkLong extends IChunk<Long> {

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		// Binding type code for long chunks.
		return 64;
	}

	@Override
	default void writeFromCell(final int position, final IReadableCell cell) {
		// Optimized long to long chunk copy
		this.writeLong(position, cell.readLong());
	}

	/**
	 * Fills the chunk with the value.
	 */
	default void fill(final long lValue) {
		// Fills every row up to capacity, not just the rows a mapping would use.
		final int chunkSize = this.capacity();
		for (int i = 0; i < chunkSize; ++i) {
			this.writeLong(i, lValue);
		}
	}

	/**
	 * Returns true if the given position contains the given value.
	 *
	 * @param position The index of the value inside the chunk
	 * @param lValue   The value to look at.
	 * @return true is the value is at the position lValue.
	 */
	boolean equals(int position, long lValue);

	@Override
	Long read(int position);

	@Override
	long readLong(final int position);

	@Override
	float readFloat(final int position);

	@Override
	double readDouble(final int position);

	@Override
	void write(final  int position, final Object value);

	@Override
	void writeInt(final int position, final int value);

	@Override
	void writeLong(final int position, final long value);

	@Override
	default void copyInto(final int position, final IWritableCell cell) {
		// Optimized long chunk to chunk copy
		cell.writeLong(this.readLong(position));
	}

	@Override
	default void transfer(final IWritableTable dataStore,
			final int fieldIndex, final int[] out,
			final int size) {
		// out holds size (source, destination) pairs, so 2 * size entries are read.
		for (int i = 0, j = 0; i < size; ++i) {
			final int sourceRow = out[j++];
			final int resultRow = out[j++];

			dataStore.writeLong(resultRow, fieldIndex, this.readLong(sourceRow));
		}
	}

	@Override
	default IFrequentValueChunk<Long> createFrequentValueChunk(final int chunkSize,
			final Long frequentValue,
			final IChunk<Long> underlyingChunk,
			final IRowMapping rowMapping,
			final boolean hasNullValues) {
		final IFrequentValueChunk<Long> chunk;

		// A null frequent value wins over hasNullValues; a non-null one with nulls present needs
		// the nullable wrapper.
		if (frequentValue == null) {
			chunk = new FrequentNullLongChunk(chunkSize, underlyingChunk, rowMapping);
		} else if (hasNullValues) {
			chunk = new NullableFrequentLongChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		} else {
			chunk = new FrequentLongChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		}
		return chunk;
	}

}
