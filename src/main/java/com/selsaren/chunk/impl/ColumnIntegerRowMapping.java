package com.selsaren.chunk.impl;

import com.selsaren.chunk.IRowMapping.IWritableRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import java.util.Arrays;

/**
 * A mapping holding the target of every row of the chunk in one int column: its size does not
 * depend on the number of mapped rows.
 */
public class ColumnIntegerRowMapping implements IWritableRowMapping {

	/** Fixed overhead of the mapping and of its array. */
	protected static final long OVERHEAD = 32L;

	/** The target of each row, {@link #NO_ROW} when the row is not mapped. */
	protected final int[] targets;

	/**
	 * Creates a mapping where no row is mapped.
	 *
	 * @param chunkSize the number of rows of the chunk this mapping maps
	 */
	public ColumnIntegerRowMapping(final int chunkSize) {
		// One int per row of the chunk, whether the row is mapped or not.
		this.targets = new int[chunkSize];
		// Without the fill, unmapped rows would read the array's default 0 instead of NO_ROW.
		Arrays.fill(this.targets, NO_ROW);
	}

	/**
	 * Estimates the memory of a mapping for a chunk of the given size.
	 *
	 * @param chunkSize the number of rows of the chunk
	 * @return the estimated size in bytes
	 */
	public static long estimateSize(final int chunkSize) {
		// Example: 16384 rows give 32 + 65536 = 65568 bytes.
		return OVERHEAD + 4L * chunkSize;
	}

	@Override
	public void map(final int datastoreRow, final int targetRow) {
		// Mapping a row again overwrites its target. A row outside the chunk throws
		// ArrayIndexOutOfBoundsException.
		this.targets[datastoreRow] = targetRow;
	}

	@Override
	public int get(final int row) {
		return this.targets[row];
	}

	@Override
	public int getOrDefault(final int row, final int defaultPhysicalRow) {
		final int target = this.targets[row];
		return target == NO_ROW ? defaultPhysicalRow : target;
	}

	@Override
	public int size() {
		// This is the chunk size, not the number of mapped rows.
		return this.targets.length;
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("ColumnIntegerRowMapping")
				.withMemoryFootPrint(0, estimateSize(this.targets.length))
				.withCreatorClasses(getClass())
				.build();
	}

}
