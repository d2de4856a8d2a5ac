package com.selsaren.chunk.impl;

import com.selsaren.chunk.IRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/**
 * The mapping of each row to itself. It holds nothing and is shared.
 */
public final class IdentityRowMapping implements IRowMapping {

	/** The shared instance. */
	public static final IdentityRowMapping INSTANCE = new IdentityRowMapping();

	private IdentityRowMapping() {
	}

	@Override
	public int get(final int row) {
		return row;
	}

	@Override
	public int getOrDefault(final int row, final int defaultPhysicalRow) {
		// Every row maps to itself, so the default is never needed.
		return row;
	}

	/**
	 * Every row is mapped, so the mapping is unbounded.
	 */
	@Override
	public int size() {
		// A SparseChunk over this mapping reports a capacity of Integer.MAX_VALUE.
		return Integer.MAX_VALUE;
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("IdentityRowMapping")
				.withMemoryFootPrint(0, 0)
				.withCreatorClasses(getClass())
				.build();
	}

}
