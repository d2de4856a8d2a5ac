package com.selsaren.index.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import gnu.trove.map.TIntIntMap;

public class IntegerArray extends AIntegerArray {

	/** Default initial capacity for an array. */
	protected static final int DEFAULT_INITIAL_CAPACITY = 16;
	/** Java implementation of the integer array. */
	protected IChunkInteger values;
	/** Does this array use transient memory */
	protected final boolean isTransient;

	/**
	 * Creates a new array of integers with a default initial capacity.
	 *
	 * @param isTransient if the new array will use transient memory
	 */
	public IntegerArray(boolean isTransient) {
		// Starts with a capacity of 16, and the empty value is Integer.MAX_VALUE.
		this(DEFAULT_INITIAL_CAPACITY, isTransient);
	}

	/**
	 * Creates a new array of integers with a specified initial capacity.
	 *
	 * @param initialCapacity The initial capacity
	 * @param isTransient     if the new array will use transient memory
	 */
	public IntegerArray(final int initialCapacity, final boolean isTransient) {
		this(initialCapacity, Integer.MAX_VALUE, isTransient);
	}

	/**
	 * Creates a new array of integers.
	 *
	 * @param capacity    Initial capacity of this array.
	 * @param emptyValue  Value considered as empty for this array.
	 * @param isTransient if the new array will use transient memory
	 */
	public IntegerArray(final int capacity, final int emptyValue, final boolean isTransient) {
		super(emptyValue);
		this.isTransient = isTransient;
		// A capacity of 0 or below is raised to 1; the doubling in ensureCapacity would never grow
		// a zero length.
		final int realCapacity = Math.max(capacity, 1);
		this.values = Chunks.allocator(isTransient).allocateChunkInteger(realCapacity, -1);
		fill(0, realCapacity, emptyValue);
	}

	/**
	 * Creates a copy of an array, where all the selected keys have been mapped.
	 *
	 * @param oldArray          The old array.
	 * @param selectedRows      The selected keys.
	 * @param oldSize           The size of the old array.
	 * @param newSize           The size of the new array.
	 * @param oldToNewMapping   A map from keys in old array to new keys in the new array.
	 */
	public IntegerArray(final AIntegerArray oldArray, ChunkedBitmap selectedRows, final int oldSize, final int newSize, TIntIntMap oldToNewMapping) {
		// The copy starts with room for newSize slots, and transferTo then writes only the
		// selected rows, at their mapped keys.
		this(newSize, oldArray.isTransient());
		oldArray.transferTo(this, selectedRows, oldSize, oldToNewMapping);
	}

	@Override
	protected void quickSet(final int index, final int value) {
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}
		ensureCapacity(index + 1);
		values.writeInt(index, value);
	}

	@Override
	protected void fill(final int from, final int to, final int value) {
		assert to <= getCapacity() : to;
		final IChunkInteger values = this.values;
		for (int i = from; i < to; ++i) {
			values.writeInt(i, value);
		}
	}

	@Override
	public void transferValuesInLimits(final int[] keys, final int[] valuesBuffer, final int numKeys, final int limit) {
		// Reads from non-transient memory need fencing against concurrent memory collection.
		ActiveCollector.needsFencing(!isTransient);
		IChunkInteger values = this.values;
		for (int i = 0; i < numKeys; ++i) {
			final int key = keys[i];
			// Keys that are negative or at or past the limit read as the empty value instead of
			// reaching the chunk.
			if (key < 0 || key >= limit) {
				valuesBuffer[i] = this.emptyValue;
			} else {
				valuesBuffer[i] = values.readInt(key);
			}
		}
	}

	@Override
	public int readInLimits(int key, int limit) {
		ActiveCollector.needsFencing(!isTransient);
		IChunkInteger values = this.values;
		if (key < 0 || key >= limit) {
			return this.emptyValue;
		}
		return values.readInt(key);
	}

	@Override
	protected int getCapacity() {
		return this.values.capacity();
	}

	@Override
	protected int ensureCapacity(final int capacity) {
		final IChunkInteger previousValues = this.values;
		int length = previousValues.capacity();
		if (capacity > length) {
			// The length doubles until it covers the request, for example 16 becomes 32 and then
			// 64 for a request of 40.
			while (capacity > length) {
				length <<= 1;
				// When doubling overflows to a negative int, the largest length reached (length
				// >>> 1) is reported as the maximum.
				if (length < 0) {
					throw new IxdaRoRuntimeException("Cannot ensure the capacity of " + this + ". The maximum size allowed is " + (length >>> 1));
				}
			}
			final IChunkInteger newValues = Chunks.allocator(this.isTransient).allocateChunkInteger(length, -1);
			final int prevCapacity = previousValues.capacity();
			for (int i = 0; i < prevCapacity; ++i) {
				newValues.writeInt(i, previousValues.readInt(i));
			}
			// Slots past the copied range get the empty value, so the chunk's own -1 is never
			// read.
			for (int i = previousValues.capacity(); i < length; ++i) {
				newValues.writeInt(i, this.emptyValue);
			}
			// The new chunk is published before the old one is handed to the collector, so readers
			// of this.values never see a chunk that has already been destroyed.
			this.values = newValues;

			ActiveCollector.INSTANCE.register(previousValues.destroy());
		}

		return length;
	}

	@Override
	public boolean isEmptyValue(final int key) {
		ActiveCollector.needsFencing(!isTransient);
		return this.values.readInt(key) == this.emptyValue;
	}

	@Override
	public Runnable destroy() {
		return this.values.destroy();
	}

	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	public AIntegerArray spawnEmpty() {
		// The spawned array keeps the empty value and the memory type, but its capacity goes back
		// to 16.
		return new IntegerArray(16, this.emptyValue, this.isTransient);
	}

	@Override
	protected IMemoryStatistic getBaseMemoryStatistic(IntegerArrayVersion version) {
		return new DefaultMemoryStatistic.Builder()
				.withChild(this.values.getMemoryStatistic())
				.withAttribute("fields", new int[]{this.size, this.largestSize})
				.withAttribute("fields", this.emptyValue)
				.withAttribute("transient", this.isTransient)
				.withCreatorClasses(getClass())
				.build();
	}
}
