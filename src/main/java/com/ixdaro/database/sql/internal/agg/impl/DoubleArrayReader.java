package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Reads, at each position, the values of its columns as an array of {@code double}s, one element per
 * column in the order of the columns.
 */
public class DoubleArrayReader extends ABaseArrayReader {

	public DoubleArrayReader(final List<IArrayReader> elements) {
		super(elements);
	}

	@Override
	public double[] read(final int position) {
		// There is one element per column, in column order. A new array is built on every call,
		// and no columns gives an empty array.
		final double[] values = new double[this.elements.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.elements.get(i).readDouble(position);
		}
		return values;
	}
}
