package com.selsaren.chunk;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.chunk.frequent.impl.FrequentFloatChunk;
import com.ixdaro.chunk.frequent.impl.FrequentNullFloatChunk;
import com.ixdaro.chunk.frequent.impl.NullableFrequentFloatChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;

/**
 * Float chunk.
 */
public interface IChunkFloat extends IChunk<Float> {

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		// Binding type code for float chunks.
		return 80;
	}

	@Override
	default void writeFromCell(final int position, final IReadableCell cell) {
		this.writeFloat(position, cell.readFloat());
	}

	/**
	 * Fills the chunk with the value.
	 */
	default void fill(final float fValue) {
		// Writes every row up to capacity, regardless of any row mapping.
		final int chunkSize = this.capacity();
		for (int i = 0; i < chunkSize; ++i) {
			this.writeFloat(i, fValue);
		}
	}

	/**
	 * Returns true if the given position contains the given value.
	 *
	 * @param position The index of the value inside the chunk (0-based)
	 * @param fValue   The value to look at.
	 * @return true is the value is at the position fValue.
	 */
	boolean equals(int position, float fValue);

	@Override
	Float read(final int position);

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
	void writeFloat(final int position, final float value);

	@Override
	default void copyInto(final int position, final IWritableCell cell) {
		// Optimized float chunk to chunk copy
		cell.writeFloat(this.readFloat(position));
	}

	@Override
	default void transfer(final IWritableTable dataStore, final int fieldIndex, final int[] out,
			final int size) {
		// out holds size (source row, destination row) pairs; for example size 2 reads out[0..3].
		for (int i = 0, j = 0; i < size; ++i) {
			final int sourceRow = out[j++];
			final int resultRow = out[j++];

			dataStore.writeFloat(resultRow, fieldIndex, this.readFloat(sourceRow));
		}
	}

	@Override
	default IFrequentValueChunk<Float> createFrequentValueChunk(final int chunkSize,
			final Float frequentValue,
			final IChunk<Float> underlyingChunk,
			final IRowMapping rowMapping,
			final boolean hasNullValues) {
		final IFrequentValueChunk<Float> chunk;
		// A null frequent value takes priority over hasNullValues.
		if (frequentValue == null) {
			chunk = new FrequentNullFloatChunk(chunkSize, underlyingChunk, rowMapping);
		} else if (hasNullValues) {
			chunk = new NullableFrequentFloatChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		} else {
			chunk = new FrequentFloatChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		}
		return chunk;
	}
}
