package com.selsaren.chunk.impl;

import com.selsaren.chunk.IRowMapping.IWritableRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import gnu.trove.map.hash.TIntIntHashMap;

/**
 * A mapping holding only the mapped rows, in a hash map: small when few rows of the chunk are
 * mapped.
 */
public class HashMapRowMapping implements IWritableRowMapping {

	/** Estimated bytes per entry of the hash map: key, value and state, at a load factor of 0.5. */
	protected static final long BYTES_PER_ENTRY = 2L * (4 + 4 + 1);

	/** Fixed overhead of the mapping and of its map. */
	protected static final long OVERHEAD = 96L;

	/** The mapped rows. */
	protected final TIntIntHashMap map;

	/** The number of rows of the chunk this mapping maps. */
	protected final int chunkSize;

	/**
	 * Creates an empty mapping.
	 *
	 * @param expectedSize the number of rows that will be mapped
	 * @param chunkSize the number of rows of the chunk this mapping maps
	 */
	public HashMapRowMapping(final int expectedSize, final int chunkSize) {
		// The capacity is kept at 1 or more. Both the no-entry key and the no-entry value are
		// NO_ROW, so get on an unmapped row returns NO_ROW, as the column mapping does.
		this.map = new TIntIntHashMap(Math.max(expectedSize, 1), 0.5f, NO_ROW, NO_ROW);
		this.chunkSize = chunkSize;
	}

	/**
	 * Estimates the memory of a mapping holding the given number of rows.
	 *
	 * @param mappedRows the number of mapped rows
	 * @return the estimated size in bytes
	 */
	public static long estimateSize(final int mappedRows) {
		// Example: 1000 rows give 96 + 18 × 1000 = 18096 bytes. For a chunk of 16384 rows this
		// stays below ColumnIntegerRowMapping's 65568 bytes up to 3637 mapped rows.
		return OVERHEAD + BYTES_PER_ENTRY * mappedRows;
	}

	@Override
	public void map(final int datastoreRow, final int targetRow) {
		// Mapping a row again replaces its target and does not grow the estimate.
		this.map.put(datastoreRow, targetRow);
	}

	@Override
	public int get(final int row) {
		return this.map.get(row);
	}

	@Override
	public int getOrDefault(final int row, final int defaultPhysicalRow) {
		final int target = this.map.get(row);
		return target == NO_ROW ? defaultPhysicalRow : target;
	}

	@Override
	public int size() {
		// This is the chunk size, not the number of entries; memory is estimated from the entries.
		return this.chunkSize;
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("HashMapRowMapping")
				.withMemoryFootPrint(0, estimateSize(this.map.size()))
				.withCreatorClasses(getClass())
				.build();
	}

}
