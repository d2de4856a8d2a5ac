package com.selsaren.dic.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.MemoryStatisticConstants;
import com.selsaren.monitoring.statistic.memory.impl.DictionaryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;

/**
 * Base of the dictionaries stored in a linear-probing {@link AbstractHash hash table}: the table holds the position of
 * each key, and the subclasses store the keys and their hash codes at their positions.
 * <p>
 * One thread at a time maps keys, while others read.
 *
 * @param <K> the type of the keys
 */
public abstract class AbstractDictionary<K> extends AbstractHash implements IWritableDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** The base 2 logarithm of the key capacity. */
	protected volatile int order;

	/** The identifier of the dictionary. */
	protected final long dictionaryId = ID_GENERATOR.getAsLong();

	/**
	 * @param initialCapacity the number of keys the dictionary can hold before growing
	 * @param isTransient whether the hash table is left out of the saved data
	 */
	protected AbstractDictionary(final long initialCapacity, final boolean isTransient) {
		super(initialCapacity, isTransient);
		// The order is the base 2 logarithm of the key capacity, so 1L << order gives that
		// capacity.
		this.order = computeOrder(initialCapacity);
	}

	/**
	 * @param key a key
	 * @return its hash code
	 */
	protected int hashCode(final K key) {
		// A null key gets hash code 0.
		return key == null ? 0 : key.hashCode();
	}

	/**
	 * @param key a key
	 * @param address the position of a stored key
	 * @return true if the stored key is this key
	 */
	protected abstract boolean equals(K key, int address);

	/**
	 * Stores a key at a position, with its hash code.
	 *
	 * @param address the position of the key
	 * @param key the key
	 * @param hash its hash code
	 */
	protected abstract void storeKey(int address, K key, int hash);

	@Override
	public int getPosition(final K key) {
		final int hash = hashCode(key);
		final HashTable table = this.hashTable;
		final int mask = table.mask();
		// The mask keeps the index in the table even for negative hashes. The loop ends only
		// because map keeps a free slot in the table.
		for (int i = hash & mask;; i = (i + 1) & mask) {
			// The volatile read pairs with the volatile write in map. A reader that sees a
			// position also sees the key stored before that write.
			final int address = table.readVolatile(i);
			if (address == FREE_ADDRESS) {
				return -1;
			}
			// The stored hash codes are compared first, so equals runs only for likely matches.
			if (readHashCode(address) == hash && equals(key, address)) {
				return address;
			}
		}
	}

	@Override
	public synchronized int map(final K key) {
		final int hash = hashCode(key);
		final HashTable table = this.hashTable;
		final int mask = table.mask();
		for (int i = hash & mask;; i = (i + 1) & mask) {
			final int address = table.readVolatile(i);
			if (address == FREE_ADDRESS) {
				// Positions are dense: the n-th new key gets position n - 1, which is the current
				// size.
				final int newAddress = size();
				if (newAddress >= keyCapacity()) {
					expandKeys(newAddress + 1);
				}
				// The key is stored before its position is published in the table
				storeKey(newAddress, key, hash);
				table.writeVolatile(i, newAddress);
				// The size grows only after the table write. The size then counts only keys
				// already published in the table.
				setSize(newAddress + 1);
				// The table is kept at most half full, so that probing always ends on a free slot
				if (2L * (newAddress + 1) > table.length()) {
					this.hashTable = expandHashTable(table);
				}
				return newAddress;
			}
			if (readHashCode(address) == hash && equals(key, address)) {
				return address;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapInt(final int key) {
		// The key is boxed. The subclass's hashCode and equals must accept the boxed type as a K.
		return map((K) Integer.valueOf(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapLong(final long key) {
		return map((K) Long.valueOf(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapFloat(final float key) {
		return map((K) Float.valueOf(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapDouble(final double key) {
		return map((K) Double.valueOf(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getIntPosition(final int key) {
		return getPosition((K) Integer.valueOf(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getLongPosition(final long key) {
		return getPosition((K) Long.valueOf(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getFloatPosition(final float key) {
		return getPosition((K) Float.valueOf(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getDoublePosition(final double key) {
		return getPosition((K) Double.valueOf(key));
	}

	@Override
	public int readInt(final int position) {
		// The key must be a Number: any other key throws ClassCastException, and a null key throws
		// NullPointerException.
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public int getOrder() {
		return this.order;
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
	public boolean supportConcurrentReads() {
		return true;
	}

	@Override
	public boolean supportConcurrentWrites() {
		return false;
	}

	@Override
	public void destroy() {
		// Nothing to release: everything is on the heap
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Nothing is off heap, so there is no compression work to schedule.
		return TasksPerNumaNode.empty();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final DictionaryStatistic.Builder builder = createDefaultMemoryStatistics(this);
		final HashTable table = this.hashTable;
		if (table != null) {
			builder.withChild(table.getMemoryStatistic().setName(MemoryStatisticConstants.STAT_NAME_DICTIONARY_HASHTABLE));
		}
		return builder.build();
	}

	/**
	 * @param dictionary a dictionary
	 * @return a builder of its memory statistic, holding its identifier, size and order
	 */
	public static DictionaryStatistic.Builder createDefaultMemoryStatistics(final IDictionary<?> dictionary) {
		// Static so that dictionaries outside this hierarchy, such as the concurrent and nullable
		// ones, report the same attributes.
		final DictionaryStatistic.Builder builder = new DictionaryStatistic.Builder();
		builder.withName(MemoryStatisticConstants.STAT_NAME_DICTIONARY)
				.withCreatorClasses(dictionary.getClass())
				.withAttribute(MemoryStatisticConstants.ATTR_NAME_DICTIONARY_ID, dictionary.getDictionaryId())
				.withAttribute(MemoryStatisticConstants.ATTR_NAME_DICTIONARY_ORDER, dictionary.getOrder())
				.withAttribute("size", dictionary.size());
		return builder;
	}

}
