/*
 * Assigns each distinct fixed-length int[] key a dense position 0, 1, 2, … in insertion order. It
 * stores the coordinates of every key back to back in one flat int array and finds them through a
 * linear-probing hash table of packed (hash, position) longs. The outer class holds the point
 * length, the volatile size and the current InnerDictionary. The inner dictionary holds the arrays
 * and does the probing; it reads and raises the outer size and asks the outer class to replace it
 * with a doubled copy when its key array is full. The single-value map, read and position methods
 * all throw.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IPointList;
import com.selsaren.index.impl.Bits;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DictionaryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.util.impl.PointHashing;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compact dictionary that allows retrieving {@link #map(int[]) a unique reference per key}, backed by an
 * open-addressing hash table.
 *
 */
public class IntegerArrayDictionaryWithHash extends AFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks an empty hash-table slot; tables are filled with it when created, and every probe
	 * stops at the first one.
	 */
	protected static final long FREE_SLOT = -1L;

	/** The number of keys contained in each point. */
	protected final int pointLength;

	/** The dictionary identifier. */
	protected final long dictionaryId;

	/** Number of elements in this dictionary. */
	protected volatile int size = 0;

	/**
	 * Replaced whole by resize and by clear; the methods below read this field on each call rather
	 * than keeping its arrays, so they always see the current storage.
	 */
	protected InnerDictionary dictionary;

	public IntegerArrayDictionaryWithHash(int pointLength) {
		this(pointLength, 16);
	}

	public IntegerArrayDictionaryWithHash(int pointLength, int capacity) {
		this.pointLength = pointLength;
		// The capacity becomes an order through UnsafeUtil.getOrder; the inner dictionary then has
		// room for 2^order points and twice as many hash slots.
		this.dictionary = new InnerDictionary(this, UnsafeUtil.getOrder(capacity));
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	/**
	 * Creates a copy of another {@link IntegerArrayDictionaryWithHash}.
	 * 
	 * @param other
	 */
	public IntegerArrayDictionaryWithHash(final IntegerArrayDictionaryWithHash other) {
		this.pointLength = other.pointLength;
		this.size = other.size;
		// The copied inner dictionary gets this new instance as parent, so inserts into the copy
		// raise this size and resize this instance, not the original.
		this.dictionary = other.dictionary.copy(this);
		// A copy gets its own identifier rather than sharing the original's.
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	@Override
	public boolean supportConcurrentReads() {
		return false;
	}

	@Override
	public boolean supportConcurrentWrites() {
		return false;
	}

	/**
	 * Called by the inner dictionary, passing itself, when its key array is full. If another inner
	 * dictionary has already replaced it, that one must have a higher order and is returned so the
	 * caller retries there. Otherwise the size must have reached 2^order, and a doubled copy is
	 * installed and returned. Example: order 2 holds four points; the fifth insert finds size 4
	 * not below 1 << 2 and gets an order-3 dictionary.
	 */
	protected InnerDictionary resize(final InnerDictionary dic) {
		final InnerDictionary currentDic = this.dictionary;
		if (currentDic != dic) {
			// The dictionary had been upgraded in the meantime
			if (currentDic.order <= dic.order) {
				throw new IllegalStateException();
			}
			return currentDic;
		}

		if (this.size < 1 << currentDic.order) {
			// The dictionary is not full, it must not be resized
			throw new IllegalStateException();
		}
		return this.dictionary = new InnerDictionary(this, dic);
	}

	/**
	 * Same function as IntegerArrayList.readHashCode, so a key mapped as an int[] and the same key
	 * mapped through such a list hash alike.
	 */
	protected static int hash(final int[] object) {
		return PointHashing.hashCode(object);
	}

	/**
	 * Reads the hash half of a value built by createHashTableSlotValue; getAddress reads the
	 * position half of the same value.
	 */
	protected static int getHash(final long htSlotVal) {
		return Bits.unpack1(htSlotVal);
	}

	protected static int getAddress(final long htSlotVal) {
		return Bits.unpack2(htSlotVal);
	}

	protected static long createHashTableSlotValue(final int hash, final int address) {
		return Bits.pack(hash, address);
	}

	/**
	 * Copies the whole key to startIndex; its length must equal the point length so that points
	 * stay pointLength ints apart.
	 */
	protected static void storeKey(final int[] keyToStore, final int[] keys, final int startIndex) {
		System.arraycopy(keyToStore, 0, keys, startIndex, keyToStore.length);
	}

	/**
	 * Copies readLength coordinates one at a time, so the list's point must also have the
	 * dictionary's point length.
	 */
	protected static void storeKey(final IPointList pointList, final int pointPosition, final int[] keys, final int startIndex) {
		final int len = pointList.readLength(pointPosition);
		for (int i = 0; i < len; ++i) {
			keys[startIndex + i] = pointList.readCoordinate(pointPosition, i);
		}
	}

	/**
	 * Takes the stride from the test key's length, so address * len finds the stored point only
	 * when that length is the point length. Returns false at the first differing coordinate.
	 * Example: length 3 and address 2 compare keys[6..8].
	 */
	protected static boolean equalsKey(final int[] testKey, final int[] keys, final int address) {
		final int len = testKey.length;
		final int startIdx = address * len;

		for (int i = 0; i < len; ++i) {
			if (testKey[i] != keys[startIdx + i]) {
				return false;
			}
		}
		return true;
	}

	protected static boolean equalsKey(final IPointList pointList, final int pointPosition, final int[] keys, final int address) {
		final int len = pointList.readLength(pointPosition);
		final int startIdx = address * len;

		for (int i = 0; i < len; ++i) {
			if (pointList.readCoordinate(pointPosition, i) != keys[startIdx + i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	@JmxAttribute
	public String getType() {
		return this.getClass().toString();
	}

	@Override
	@JmxAttribute
	public int getSize() {
		return this.size;
	}

	@Override
	@JmxAttribute
	public List<String> getFirstElements() {
		// Lists at most the first 100 positions, each shown with a three-digit index.
		final int count = Math.min(100, this.getSize());

		final List<String> elements = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			elements.add(String.format("%03d: %s", i, Arrays.toString(this.read(i))));
		}
		return elements;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int mapDouble(final double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapFloat(final float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapInt(final int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapLong(final long key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int map(final int[] object) {
		// Keeps only the position from mapWithFlags and drops its flag bits.
		return Bits.unpack2(this.dictionary.mapWithFlags(object, hash(object)));
	}

	/**
	 * @param pointList
	 * @param pointPosition
	 * @return Returns and creates incrementally the id of a key. New identifier is assigned only if the key was not
	 *         already registered.
	 */
	public int map(final IPointList pointList, final int pointPosition) {
		// The list supplies the hash; it must agree with hash(int[]), or the same key added both
		// ways would not be found by the other path.
		return this.dictionary.map(pointList, pointPosition, pointList.readHashCode(pointPosition));
	}

	@Override
	public long mapAndHash(int[] object) {
		final int h = hash(object);
		// Returns the key's hash packed with its position, in place of the flags.
		return Bits.pack(h, Bits.unpack2(this.dictionary.mapWithFlags(object, h)));
	}

	/**
	 * 
	 * @param array
	 *            a key
	 * @return a long value, which contains information about the position of the point in the dictionary and whether it
	 *         was newly added during this method call.
	 */
	@Override
	public long mapWithFlags(int[] array) {
		return this.dictionary.mapWithFlags(array, IntegerArrayDictionaryWithHash.hash(array));
	}

	@Override
	public int getPosition(int[] key) {
		// The size is read once and bounds the search: an entry whose position is at or above it
		// ends the probe as if the key were absent.
		final int size = this.size;
		return this.dictionary.getPosition(key, hash(key), size);
	}

	@Override
	public int getDoublePosition(double value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFloatPosition(float value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIntPosition(int value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLongPosition(long value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		// Resets to an order-1 table, with room for two points and four slots, not to the starting
		// capacity.
		this.dictionary = new InnerDictionary(this, 1);
		this.size = 0;
	}

	@Override
	public int getOrder() {
		return this.dictionary.order;
	}

	@Override
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public int getPointLength() {
		return this.pointLength;
	}

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		// Points are stored back to back, pointLength ints each; with length 3, coordinate 1 of
		// point 4 is keys[13].
		final int startIdx = pointPosition * this.pointLength;
		return this.dictionary.keys[startIdx + coordinateIndex];
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		final int pointLen = this.pointLength;
		System.arraycopy(this.dictionary.keys, pointPosition * pointLen, coordinates, 0, pointLen);
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
		// filter[i] names the stored coordinate copied into coordinates[i]; filter {2, 0} copies
		// coordinate 2, then coordinate 0.
		final int[] keys = this.dictionary.keys;
		final int startIdx = pointPosition * this.pointLength;
		final int numFilters = filter.length;
		for (int i = 0; i < numFilters; ++i) {
			coordinates[i] = keys[startIdx + filter[i]];
		}
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// equalsKey takes its stride from coordinates.length, so this array must hold a full
		// point.
		return equalsKey(coordinates, this.dictionary.keys, position);
	}

	@Override
	public boolean equals(int pointPosition, int[] filter, int[] coordinates) {
		final int[] keys = this.dictionary.keys;
		final int startIdx = pointPosition * this.pointLength;

		final int numFilters = filter.length;
		for (int i = 0; i < numFilters; ++i) {
			if (coordinates[i] != keys[startIdx + filter[i]]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int position1, final int position2, final int coordinate) {
		final int[] keys = this.dictionary.keys;
		final int pointLen = this.pointLength;
		return keys[position1 * pointLen + coordinate] == keys[position2 * pointLen + coordinate];
	}

	@Override
	public boolean equals(final int position1, final int position2, final int[] filter) {
		final int[] keys = this.dictionary.keys;
		final int pointLen = this.pointLength;
		final int startIdx1 = position1 * pointLen;
		final int startIdx2 = position2 * pointLen;
		for (int c : filter) {
			if (keys[startIdx1 + c] != keys[startIdx2 + c]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IntegerArrayDictionaryWithHash clone() {
		// The copy constructor clones the hash table and the key array, so later inserts into
		// either dictionary leave the other unchanged.
		return new IntegerArrayDictionaryWithHash(this);
	}

	@Override
	public int readHashCode(int pointPosition) {
		throw new UnsupportedOperationException("Inefficient");
	}

	@Override
	public int[] read(int position) {
		throw new UnsupportedOperationException("Inefficient");
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws UnsupportedOperationException Not a single point dictionary.
	 */
	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		throw new UnsupportedOperationException("Inefficient");
	}

	@Override
	public Point readPoint(int pointPosition) {
		throw new UnsupportedOperationException("Inefficient");
	}

	/**
	 * Storage for one table size: keys has room for 2^order points and hashTable has 2^(order+1)
	 * slots. At most half the slots are ever used, so a probe always reaches a free slot.
	 */
	protected static class InnerDictionary implements IMemoryMonitored {
		protected final IntegerArrayDictionaryWithHash parent;
		protected final long[] hashTable;
		protected final int[] keys;
		protected final int order;

		protected InnerDictionary(final IntegerArrayDictionaryWithHash parent, final int order) {
			this.parent = parent;
			this.order = order;
			// Math.max keeps the key array non-empty even when the point length is zero.
			final int keysCapacity = Math.max(1, parent.pointLength * (1 << order));
			this.keys = new int[keysCapacity];
			// Shift binds looser than +, so this is 1 << (order + 1): twice as many slots as
			// points, e.g. four slots for order 1.
			this.hashTable = new long[1 << order + 1];
			Arrays.fill(this.hashTable, FREE_SLOT);
		}

		/**
		 * Grows by one order. Keys keep their positions in an array twice as long, and each used
		 * slot value is reinserted by its stored hash into the new table of twice as many slots;
		 * no key is re-read or rehashed.
		 */
		protected InnerDictionary(final IntegerArrayDictionaryWithHash parent, final InnerDictionary old) {
			this.parent = parent;
			final int order = this.order = old.order + 1;

			final int[] oldKeys = old.keys;
			this.keys = Arrays.copyOf(oldKeys, oldKeys.length << 1);

			this.hashTable = new long[1 << order + 1];
			Arrays.fill(this.hashTable, FREE_SLOT);
			final long[] ht = this.hashTable;
			final int mask = ht.length - 1;
			for (final long l : old.hashTable) {
				final long slotVal = l;
				if (slotVal != FREE_SLOT) {
					final int hash = getHash(slotVal);
					// Linear probing from hash & mask, wrapping past the end, the same probe order
					// that the lookups use.
					int slot = hash;
					while (true) {
						slot = slot & mask;
						if (ht[slot] == FREE_SLOT) {
							ht[slot] = slotVal;
							break;
						}
						++slot;
					}
				}
			}
		}

		/**
		 * Wraps the given arrays without copying them; copy passes clones.
		 */
		protected InnerDictionary(final IntegerArrayDictionaryWithHash parent, final long[] hashTable, final int[] keys, final int order) {
			this.parent = parent;
			this.hashTable = hashTable;
			this.keys = keys;
			this.order = order;
		}

		/**
		 * Returns the key's position with bit 0x400000000L set, plus 0x200000000L when this call
		 * added the key. The probe starts at hash & mask and moves to the next slot until it finds
		 * the key or a free slot, which is where a new key's entry goes.
		 */
		public long mapWithFlags(final int[] key, final int hash) {
			final IntegerArrayDictionaryWithHash parent = this.parent;
			final long[] hashTable = this.hashTable;
			final int[] keys = this.keys;

			final int mask = hashTable.length - 1;
			// A new key takes the current size as its position, so positions are dense and follow
			// insertion order.
			final int currentSize = parent.size;

			int slot = hash & mask;
			while (true) {
				final long slotVal = hashTable[slot];
				if (slotVal == FREE_SLOT) {
					break;
				}
				final int recordedHash = getHash(slotVal);
				// The stored hash is compared first, so coordinates are read only on a hash match.
				if (recordedHash == hash) {
					// hash match, do full comparison
					final int recordedAddr = getAddress(slotVal);
					if (equalsKey(key, keys, recordedAddr)) {
						/*
						 * Point exists
						 * 
						 * return it
						 */
						return recordedAddr | 0x400000000L;
					}
				}
				// + binds tighter than &, so this is (slot + 1) & mask, wrapping to slot 0 after
				// the last slot.
				slot = slot + 1 & mask;
			}

			// arrived at an empty slot in the hashtable, means new point
			// create point
			final int pointLength = parent.pointLength;
			final int currentKeyIdx = pointLength * currentSize;
			// The array is full when the next point would start at its end; e.g. with point length
			// 3, two points in an order-1 array of 6 ints give index 6. The call is then repeated
			// on the larger dictionary, which probes its own table, because the free slot found
			// here belongs to the old table.
			if (currentKeyIdx >= keys.length) {
				return parent.resize(this).mapWithFlags(key, hash);
			}
			storeKey(key, keys, currentKeyIdx);
			hashTable[slot] = createHashTableSlotValue(hash, currentSize);
			// The size lives on the outer dictionary, where getSize and getPosition read it.
			parent.size = currentSize + 1;

			// return with NEW_POINT flag added
			return currentSize | 0x200000000L | 0x400000000L;
		}

		/**
		 * Same probe and insert as mapWithFlags, with the key read from a point list, but it
		 * returns the bare position, so a caller cannot tell a new key from an existing one.
		 */
		public int map(final IPointList pointList, final int pointPosition, final int hash) {
			final IntegerArrayDictionaryWithHash parent = this.parent;
			final long[] hashTable = this.hashTable;
			final int[] keys = this.keys;

			final int mask = hashTable.length - 1;
			final int currentSize = parent.size;

			int slot = hash & mask;
			while (true) {
				final long slotVal = hashTable[slot];
				if (slotVal == FREE_SLOT) {
					break;
				}
				final int recordedHash = getHash(slotVal);
				if (recordedHash == hash) {
					// hash match, do full comparison
					final int recordedAddr = getAddress(slotVal);
					if (equalsKey(pointList, pointPosition, keys, recordedAddr)) {
						/*
						 * Point exists
						 * 
						 * return it
						 */
						return recordedAddr;
					}
				}
				slot = slot + 1 & mask;
			}

			// arrived at an empty slot in the hashtable, means new point
			// create point
			final int pointLength = parent.pointLength;
			final int currentKeyIdx = pointLength * currentSize;
			if (currentKeyIdx >= keys.length) {
				// Retries on the grown dictionary for the same reason as in mapWithFlags.
				return parent.resize(this).map(pointList, pointPosition, hash);
			}
			storeKey(pointList, pointPosition, keys, currentKeyIdx);
			hashTable[slot] = createHashTableSlotValue(hash, currentSize);
			parent.size = currentSize + 1;

			// return (with NEW_POINT_CREATED flag set to FALSE)
			return currentSize;
		}

		/**
		 * Lookup only, returning the position or -1 when the key is absent; it never inserts or
		 * resizes.
		 */
		public int getPosition(final int[] key, final int hash, final int size) {
			final int[] keys = this.keys;
			final long[] hashTable = this.hashTable;

			final int mask = hashTable.length - 1;

			int slot = hash & mask;
			while (true) {
				final long slotVal = hashTable[slot];
				if (slotVal == FREE_SLOT) {
					break;
				}
				// points added after the given size are not visible
				if (getAddress(slotVal) >= size) {
					break;
				}
				final int recordedHash = getHash(slotVal);
				if (recordedHash == hash) {
					// hash match, do full comparison
					final int recordedAddr = getAddress(slotVal);
					if (equalsKey(key, keys, recordedAddr)) {
						/*
						 * Point exists
						 * 
						 * return it
						 */
						return recordedAddr;
					}
				}
				slot = slot + 1 & mask;
			}
			// arrived at an empty slot in the hashtable, means no point
			return -1;
		}

		protected InnerDictionary copy(final IntegerArrayDictionaryWithHash parent) {
			// Clones both arrays so that the copy and this dictionary can grow independently.
			return new InnerDictionary(parent, this.hashTable.clone(), this.keys.clone(), this.order);
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			// Counts only the heap footprint of the key array and the hash table.
			return new DictionaryStatistic.Builder()
					.withMemoryFootPrint(
							0,
							AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length)
									+ AMemoryStatistic.arrayHeapFootPrint(long.class, this.hashTable.length)).withCreatorClasses(this.getClass()).build();
		}

	}

	@Override
	public void destroy() {

	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		// No compression work exists, so an empty task set is returned.
		return TasksPerNumaNode.empty();
	}

	@Override
	public boolean canReuseInput() {
		// Mapping copies a key's values into the key array and keeps no reference to the array
		// passed in, so callers may refill it.
		return true;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final DictionaryStatistic.Builder builder = AbstractDictionary.createDefaultMemoryStatistics(this);
		// Adds the inner dictionary's array footprint as a child named Underlying.
		return builder.withChild(this.dictionary.getMemoryStatistic().setName("Underlying")).build();
	}

}
