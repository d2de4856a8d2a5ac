package com.selsaren.chunk;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.chunk.frequent.impl.FrequentDoubleChunk;
import com.ixdaro.chunk.frequent.impl.FrequentNullDoubleChunk;
import com.ixdaro.chunk.frequent.impl.NullableFrequentDoubleChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;

/**
 * Double chunk.
 */
public interface IChunkDouble extends IChunk<Double> {

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		// Binding type code for double chunks.
		return 96;
	}

	@Override
	default void writeFromCell(final int position, final IReadableCell cell) {
		// Optimized double to double chunk copy
		this.writeDouble(position, cell.readDouble());
	}

	/**
	 * Fills the chunk with the value.
	 */
	default void fill(final double dValue) {
		// Writes every row up to capacity, including rows that a row mapping would leave unused.
		final int chunkSize = this.capacity();
		for (int i = 0; i < chunkSize; ++i) {
			this.writeDouble(i, dValue);
		}
	}

	/**
	 * Returns true if the given position contains the given value.
	 *
	 * @param position The index of the value inside the chunk (0-based)
	 * @param dValue   The value to look at.
	 * @return true is the value is at the position dValue.
	 */
	boolean equals(int position, double dValue);

	@Override
	Double read(final int position);

	@Override
	double readDouble(final int position);

	@Override
	void write(final  int position, final Object value);

	@Override
	void writeInt(final int position, final int value);

	@Override
	void writeLong(final int position, final long value);

	@Override
	void writeFloat(final int position, final float value);

	@Override
	void writeDouble(final int position, final double value);

	@Override
	default void copyInto(final int position, final IWritableCell cell) {
		// Optimized double chunk to chunk copy
		cell.writeDouble(this.readDouble(position));
	}

	@Override
	default void transfer(final IWritableTable dataStore,
			final int fieldIndex, final int[] out,
			final int size) {
		// out holds size pairs (source row, destination row) read in order; out must have at least
		// 2 * size entries.
		for (int i = 0, j = 0; i < size; ++i) {
			final int sourceRow = out[j++];
			final int resultRow = out[j++];

			dataStore.writeDouble(resultRow, fieldIndex, this.readDouble(sourceRow));
		}
	}

	@Override
	default IFrequentValueChunk<Double> createFrequentValueChunk(final int chunkSize,
			final Double frequentValue,
			final IChunk<Double> underlyingChunk,
			final IRowMapping rowMapping,
			final boolean hasNullValues) {
		final IFrequentValueChunk<Double> chunk;
		// A null frequent value takes priority, so hasNullValues is not consulted in that case.
		if (frequentValue == null) {
			chunk = new FrequentNullDoubleChunk(chunkSize, underlyingChunk, rowMapping);
		} else if (hasNullValues) {
			// Non-null frequent value with some null rows needs the nullable wrapper so those
			// nulls survive.
			chunk = new NullableFrequentDoubleChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		} else {
			chunk = new FrequentDoubleChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		}
		return chunk;
	}
}
