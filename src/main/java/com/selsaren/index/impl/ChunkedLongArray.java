/*
 * Stores longs by int index in a chunked ColumnLong, with a configurable empty value standing for
 * "no value". Every cell the column adds, at construction or when it grows, is filled with the
 * empty value, so unwritten positions read as empty. Reads take an exclusive limit and return the
 * empty value outside it, and a discarded chunk makes all of its keys count as empty. destroy
 * discards each chunk and merges the cleanup tasks the column returns into one.
 */
package com.selsaren.index.impl;

import com.selsaren.column.impl.ColumnLong;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IDiscardableChunkComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Array of long supporting chunk discarding.
 */
public class ChunkedLongArray extends ALongArray implements IDiscardableChunkComponent {

	/**
	 * Java implementation of the long array.
	 */
	protected final ColumnLong values;

	/**
	 * Creates a new array of long.
	 *
	 * @param chunkSize    of the array
	 * @param isTransient  if the new array will use transient memory
	 */
	public ChunkedLongArray(final int chunkSize, final boolean isTransient) {
		// Long.MAX_VALUE is the empty value when none is given.
		this(chunkSize, Long.MAX_VALUE, isTransient);
	}

	/**
	 * Creates a new array of long.
	 *
	 * @param chunkSize    of the array
	 * @param emptyValue   the empty value
	 * @param isTransient  if the new array will use transient memory
	 */
	public ChunkedLongArray(final int chunkSize, final long emptyValue, final boolean isTransient) {
		super(emptyValue);
		// A chunk size of zero or less becomes 1.
		this.values = new ColumnLong(Math.max(chunkSize, 1), -1L, isTransient);
		fill(0, values.getCapacity(), emptyValue);
	}

	@Override
	protected void quickSet(final int index, final long value) {
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}
		// Growing to index + 1 makes index itself writable, e.g. index 10 needs capacity 11.
		ensureCapacity(index + 1);
		values.writeLong(index, value);
	}

	@Override
	protected void fill(final int from, final int to, final long value) {
		assert to <= getCapacity() : to;
		for (int i = from; i < to; ++i) {
			values.writeLong(i, value);
		}
	}

	@Override
	public void transferValuesInLimits(final int[] keys, final long[] valuesBuffer, final int numKeys, final int limit) {
		this.values.transferValuesInLimits(keys, valuesBuffer, numKeys, limit, this.emptyValue);
	}

	@Override
	public long readInLimits(int key, int limit) {
		// The limit is exclusive, so key 5 with limit 5 yields the empty value without touching
		// the column.
		if (key < 0 || key >= limit) {
			return this.emptyValue;
		}
		return this.values.readLong(key);
	}

	@Override
	protected int getCapacity() {
		return this.values.getCapacity();
	}

	@Override
	protected int ensureCapacity(int capacity) {
		int previousCapacity = getCapacity();
		int newCapacity = this.values.ensureCapacity(capacity);
		// Only the cells that growth added are filled, e.g. growing from 8 to 16 fills 8 to 15, so
		// existing values are kept.
		if (previousCapacity < newCapacity) {
			fill(previousCapacity, newCapacity, this.emptyValue);
		}
		return newCapacity;
	}

	@Override
	public boolean isEmptyValue(final int key) {
		final int chunkId = this.values.chunkId(key);
		// A discarded chunk answers true before any read of its storage.
		if (isChunkDiscarded(chunkId)) {
			return true;
		}
		return this.values.readLong(key) == this.emptyValue;
	}

	@Override
	public Runnable destroy() {
		final List<Runnable> destroyers = new ArrayList<>();
		// The chunk count is read again on each pass.
		for (int chunkId = 0; chunkId < values.getChunkCount(); chunkId++) {
			destroyers.add(discardChunk(chunkId));
		}
		return ActiveCollector.merge(destroyers);
	}

	@Override
	public boolean isTransient() {
		return this.values.isTransient();
	}

	@Override
	public ALongArray spawnEmpty() {
		return new ChunkedLongArray(this.values.getChunkSize(), this.emptyValue, isTransient());
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		return this.values.discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		return this.values.isChunkDiscarded(chunkId);
	}
	
	@Override
	protected IMemoryStatistic getBaseMemoryStatistic(LongArrayVersion version) {
		// With no version, -1 is passed as the limit for the column's statistic.
		int versionSize = null != version ? version.size : -1;
		return new DefaultMemoryStatistic.Builder()
				.withChild(this.values.getMemoryStatisticWithLimit(0, versionSize))
				.withAttribute("fields", new int[]{this.size, this.largestSize})
				.withAttribute("fields", this.emptyValue)
				.withAttribute("transient", this.isTransient())
				.withCreatorClasses(getClass())
				.build();
	}
}
