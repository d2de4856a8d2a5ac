package com.selsaren.chunk;

import com.ixdaro.chunk.frequent.IFrequentValueChunk;
import com.ixdaro.chunk.frequent.impl.FrequentIntegerChunk;
import com.ixdaro.chunk.frequent.impl.FrequentNullIntegerChunk;
import com.ixdaro.chunk.frequent.impl.NullableFrequentIntegerChunk;
import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.util.impl.UnsafeUtil;

/**
 * Int chunk.
 */
public interface IChunkInteger extends IChunk<Integer> {

	@Override
	default boolean isPrimitive() {
		return true;
	}

	@Override
	default int getBindingType() {
		// Binding type code for int chunks.
		return 48;
	}

	@Override
	default void copyInto(final int position, final IWritableCell cell) {
		// Optimized int chunk to chunk copy
		cell.writeInt(this.readInt(position));
	}

	@Override
	default void writeFromCell(final int position, final IReadableCell cell) {
		// Optimized int chunk to chunk copy
		this.writeInt(position, cell.readInt());
	}

	/**
	 * Fills the chunk with the value.
	 */
	default void fill(final int iValue) {
		final int chunkSize = this.capacity();
		for (int i = 0; i < chunkSize; ++i) {
			this.writeInt(i, iValue);
		}
	}

	/**
	 * Returns true if the given position contains the given value.
	 *
	 * @param position The index of the value inside the chunk (0-based)
	 * @param iValue   The value to look at.
	 * @return true is the value is at the position iValue.
	 */
	boolean equals(int position, int iValue);

	/**
	 * Returns the number of allocated bits used by this chunk.
	 *
	 * @return the number of bits coding a value.
	 */
	default int getOrder() {
		// Default bit width for an unpacked int chunk; packed implementations report their own
		// width.
		return 32;
	}

	/**
	 * Computes the number of bits to allocate for the desired number of bits.
	 */
	static int computeOrder(int desiredBits) {
		final int order;
		// Small widths round to a power of two via UnsafeUtil.getOrder, for example 3 bits becomes
		// 4; zero stays zero.
		if (desiredBits <= 16) {
			if (desiredBits != 0) {
				order = 1 << UnsafeUtil.getOrder(desiredBits);
			} else {
				order = 0;
			}
		} else if (desiredBits <= 24) {
			// Widths from 17 to 24 share a 24-bit encoding.
			order = 24;
		} else {
			// Anything wider uses 31 bits, one below the full int width, so requests above 31 are
			// capped.
			order = 31;
		}
		return order;
	}

	@Override
	Integer read(final int position);

	@Override
	int readInt(final int position);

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
	default void transfer(final IWritableTable dataStore,
			final int fieldIndex, final int[] out,
			final int size) {
		// Pairs in out are (source row, destination row), consumed two entries per transferred
		// value.
		for (int i = 0, j = 0; i < size; ++i) {
			final int sourceRow = out[j++];
			final int resultRow = out[j++];

			dataStore.writeInt(resultRow, fieldIndex, this.readInt(sourceRow));
		}
	}

	@Override
	default IFrequentValueChunk<Integer> createFrequentValueChunk(final int chunkSize,
			final Integer frequentValue,
			final IChunk<Integer> underlyingChunk,
			final IRowMapping rowMapping,
			final boolean hasNullValues) {
		final IFrequentValueChunk<Integer> chunk;
		// Null frequent value first; otherwise the nullable wrapper is chosen only when nulls
		// exist.
		if (frequentValue == null) {
			chunk = new FrequentNullIntegerChunk(chunkSize, underlyingChunk, rowMapping);
		} else if (hasNullValues) {
			chunk = new NullableFrequentIntegerChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		} else {
			chunk = new FrequentIntegerChunk(chunkSize, underlyingChunk, frequentValue, rowMapping);
		}
		return chunk;
	}

}
