package com.selsaren.index.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import gnu.trove.map.TIntIntMap;

/**
 * Array of longs backed by a chunk.
 */
public class LongArray extends ALongArray {
	/** Default initial capacity */
	protected static final int DEFAULT_INITIAL_CAPACITY = 16;
	/**
	 * The contents of the array
	 */
	protected IChunkLong values;
	/** True if this array is transient, false otherwise */
	protected final boolean isTransient;

	/**
	 * Constructs an array with an initial capacity of 16.
	 *
	 * @param isTransient True if this array is transient, false otherwise
	 */
	public LongArray(boolean isTransient) {
		this(DEFAULT_INITIAL_CAPACITY, isTransient);
	}

	/**
	 * Constructs an array with the specified initial capacity.
	 *
	 * @param initialCapacity the initial capacity of the array
	 * @param isTransient True if this array is transient, false otherwise
	 */
	public LongArray(int initialCapacity, boolean isTransient) {
		this(initialCapacity, Long.MAX_VALUE, isTransient);
	}

	/**
	 * Constructs an array with the specified initial capacity, filling it with the specified default
	 * value.
	 *
	 * @param capacity the initial size of the array
	 * @param emptyValue the default value for the array indexes
	 * @param isTransient True if this array is transient, false otherwise
	 */
	public LongArray(int capacity, long emptyValue, boolean isTransient) {
		super(emptyValue);
		this.isTransient = isTransient;
		// The capacity is at least 1, because ensureCapacity grows by doubling and a capacity of 0
		// would never grow.
		final int realCapacity = Math.max(capacity, 1);
		this.values = Chunks.allocator(isTransient).allocateChunkLong(realCapacity, -1L);
		// The chunk is allocated with -1L and then overwritten with emptyValue, so unwritten slots
		// read as empty.
		fill(0, realCapacity, emptyValue);
	}

	/**
	 * Constructs an instance of {@link LongArray} from existing {@link ALongArray}.
	 *
	 * <p>
	 * Values are copied, arrays created this way are completely independent.
	 * </p>
	 *
	 * @param oldArray the original array
	 * @param rows the selected rows
	 * @param oldSize the number of values to copy before filtering
	 * @param newSize the number of values to copy after filtering
	 * @param indexesMapping the indexes mapping
	 */
	public LongArray(ALongArray oldArray, ChunkedBitmap rows, int oldSize, int newSize, TIntIntMap indexesMapping) {
		this(newSize, oldArray.isTransient());
		oldArray.transferTo(this, rows, oldSize, indexesMapping);
	}

	@Override
	protected void quickSet(int index, long value) {
		// Negative indexes are rejected before any resize is attempted.
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}

		ensureCapacity(index + 1);

		values.writeLong(index, value);
	}

	@Override
	protected void fill(int from, int to, long value) {
		assert to <= getCapacity() : to;
		final IChunkLong values = this.values;
		for (int i = from; i < to; i++) {
			values.writeLong(i, value);
		}
	}

	@Override
	public void transferValuesInLimits(int[] keys, long[] valuesBuffer, int numKeys, int limit) {
		// Fencing is requested only for non-transient arrays.
		ActiveCollector.needsFencing(!isTransient);
		final IChunkLong values = this.values;
		for (int i = 0; i < numKeys; i++) {
			final int key = keys[i];
			// Keys outside [0, limit) read as emptyValue, whatever the capacity.
			if (key >= 0 && key < limit) {
				valuesBuffer[i] = values.readLong(key);
			} else {
				valuesBuffer[i] = emptyValue;
			}
		}
	}

	@Override
	public long readInLimits(int key, int limit) {
		ActiveCollector.needsFencing(!isTransient);
		final IChunkLong values = this.values;
		if (key >= 0 && key < limit) {
			return values.readLong(key);
		} else {
			return emptyValue;
		}
	}

	@Override
	protected int getCapacity() {
		return this.values.capacity();
	}

	/**
	 * @param capacity The number of values to store
	 * @return the capacity actually needed for this number of values. Can be equal or above the
	 *         passed capacity
	 */
	@Override
	protected int ensureCapacity(int capacity) {
		final IChunkLong previousValues = this.values;
		int length = previousValues.capacity();
		if (capacity > length) {
			// Doubles until the request fits; for example, 16 with a request of 40 gives 32 and
			// then 64. Past 2^30 the shift overflows to negative, and the reported maximum is
			// 2^30.
			while (capacity > length) {
				length <<= 1;
				if (length < 0) {
					throw new IxdaRoRuntimeException(
							"Cannot ensure the capacity of " + this + ". The maximum size allowed is " + (length >>> 1));
				}
			}
			final IChunkLong newValues = Chunks.allocator(isTransient).allocateChunkLong(length, -1L);
			for (int i = 0, previousLength = previousValues.capacity(); i < previousLength; i++) {
				newValues.writeLong(i, previousValues.readLong(i));
			}
			// Slots added by the resize are set to emptyValue so they read as empty.
			for (int i = previousValues.capacity(); i < length; i++) {
				newValues.writeLong(i, emptyValue);
			}
			// Now we can change the reference, so that no other thread can use the array when it
			// is being resized
			this.values = newValues;

			// This array is no longer required so it can be
			// destroyed when no other array is using it
			ActiveCollector.INSTANCE.register(previousValues.destroy());
		}
		return length;
	}

	@Override
	public boolean isEmptyValue(int key) {
		ActiveCollector.needsFencing(!isTransient);
		return this.values.readLong(key) == emptyValue;
	}

	@Override
	public Runnable destroy() {
		return values.destroy();
	}

	@Override
	public boolean isTransient() {
		return isTransient;
	}

	@Override
	public ALongArray spawnEmpty() {
		return new LongArray(DEFAULT_INITIAL_CAPACITY, emptyValue, isTransient);
	}

	@Override
	protected IMemoryStatistic getBaseMemoryStatistic(LongArrayVersion version) {
		return new DefaultMemoryStatistic.Builder().withChild(values.getMemoryStatistic())
				.withAttribute("fields",
						// For
						// debug/inspection
						// purpose
						new int[] { size, largestSize })
				.withAttribute("fields", emptyValue)
				.withAttribute("transient", isTransient)
				.withCreatorClasses(getClass())
				.build();

	}
}
