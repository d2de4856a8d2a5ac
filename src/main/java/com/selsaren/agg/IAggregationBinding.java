package com.selsaren.agg;

/**
 * Binding between an {@link IAggregation} instance and a concrete storage.
 *
 *
 */
public interface IAggregationBinding {
	/**
	 * Writes the aggregation value(s) matching the input value(s) at position 'from' into the {@link IArrayWriter}
	 * bound to this object at the position 'to'.
	 *
	 * @param from the position where to read the input value
	 * @param to   the position where to write the aggregate
	 */
	void copy(int from, int to);

	/**
	 * Equivalent to calling {@link #copy(int, int)} for multiple position tuples contained in a single array.
	 *
	 * @param mapping the array of positions tuples {@code {from0, to0, from1, to1, ...}}
	 * @param length  the number of tuples to process; the array may be larger than the number of useful entries
	 */
	default void copy(int[] mapping, int length) {
		// Tuples are packed in pairs, so tuple a reads indices 2a and 2a+1; for example a = 3
		// reads mapping[6] as the source and mapping[7] as the target.
		for (int a = 0; a < length; ++a) {
			// The mapping array must hold at least 2 * length entries, or the loop throws an index
			// exception partway through.
			final int fromRow = mapping[a << 1];
			final int toRow = mapping[(a << 1) + 1];
			copy(fromRow, toRow);
		}
	}

	/**
	 * Aggregates the input value(s) at position 'from' into the aggregate(s) at position 'to', using the underlying
	 * aggregation function.
	 *
	 * @param from the position where to read the input value(s)
	 * @param to   the position where to read/write the main aggregate(s)
	 */
	void aggregate(int from, int to);

	/**
	 * Equivalent to calling {@link #aggregate(int, int)} for multiple position tuples contained in a single array.
	 *
	 * @param mapping the array of positions tuples {@code {from0, to0, from1, to1, ...}}
	 * @param length  the number of tuples to process; the array may be larger than the number of useful entries
	 */
	default void aggregate(int[] mapping, int length) {
		// Same pair layout as copy: tuple a reads index 2a as the source row and 2a+1 as the
		// target row, processed in array order.
		for (int a = 0; a < length; ++a) {
			final int fromRow = mapping[a << 1];
			final int toRow = mapping[(a << 1) + 1];
			aggregate(fromRow, toRow);
		}
	}

	/**
	 * De-aggregates the input value at position 'from' into the aggregate at position 'to', using the underlying
	 * aggregation function.
	 *
	 * @param from the position where to read the input value
	 * @param to   the position where to read/write the main aggregate
	 */
	void disaggregate(int from, int to);
}
