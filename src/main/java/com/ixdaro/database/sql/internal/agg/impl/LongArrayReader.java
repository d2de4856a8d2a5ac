package com.ixdaro.database.sql.internal.agg.impl;

import com.selsaren.chunk.IArrayReader;

import java.util.List;

/**
 * Reads, at each position, the values of its columns as an array of {@code long}s, one element per
 * column in the order of the columns.
 */
public class LongArrayReader extends ABaseArrayReader {

	public LongArrayReader(final List<IArrayReader> elements) {
		super(elements);
	}

	@Override
	public long[] read(final int position) {
		// There is one element per column, in column order. A new array is built on every call,
		// and no columns gives an empty array.
		final long[] values = new long[this.elements.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = this.elements.get(i).readLong(position);
		}
		return values;
	}
}
