/*
 * Adapts a DoubleArrayReader so that each position is read as an ArrayDoubleVector: nullness is
 * delegated unchanged, and non-null values are wrapped in a new vector.
 */
package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/**
 * Based on {@link DoubleArrayReader}, returns a {@link ArrayDoubleVector}.
 */
public class DoubleVectorArrayReader implements IArrayReader {

	private final DoubleArrayReader doubleReader;

	@Override
	public boolean isNull(int position) {
		return this.doubleReader.isNull(position);
	}

	@Override
	public ArrayDoubleVector read(int position) {
		// Checking nullness first returns null for an empty position instead of wrapping a missing
		// array.
		if (this.isNull(position)) {
			return null;
		}
		final var values = this.doubleReader.read(position);
		return new ArrayDoubleVector(values);
	}

	public DoubleVectorArrayReader(DoubleArrayReader doubleReader) {
		this.doubleReader = doubleReader;
	}
}
