/*
 * Adapts a LongArrayReader so that each position is read as an ArrayLongVector: nullness is
 * delegated unchanged, and non-null long values are wrapped in a new vector.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 * Based on {@link LongArrayReader}, returns a {@link ArrayLongVector}.
 */
public class LongVectorArrayReader implements IArrayReader {
	/** Reader of the {@code long[]} . */
	private final LongArrayReader longReader;

	@Override
	public boolean isNull(int position) {
		return this.longReader.isNull(position);
	}

	@Override
	public ArrayLongVector read(int position) {
		// Checking nullness first returns null for an empty position, so no vector is built around
		// missing values.
		if (this.isNull(position)) {
			return null;
		}
		final var values = this.longReader.read(position);
		return new ArrayLongVector(values);
	}

	public LongVectorArrayReader(LongArrayReader longReader) {
		this.longReader = longReader;
	}
}
