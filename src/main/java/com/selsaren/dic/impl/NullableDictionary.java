package com.selsaren.dic.impl;

import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;

/**
 * A dictionary that also maps the null key, decorating a dictionary that does not: null is stored in the underlying
 * dictionary as a marker key.
 *
 * @param <K> the type of the keys
 */
public class NullableDictionary<K> implements IWritableDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** The key standing for null in the underlying dictionary. */
	protected enum NullKey {
		/** The only instance. */
		INSTANCE
	}

	/** The decorated dictionary. */
	protected final IWritableDictionary<Object> underlying;

	/**
	 * @param underlying the decorated dictionary
	 */
	@SuppressWarnings("unchecked")
	protected NullableDictionary(final IWritableDictionary<?> underlying) {
		this.underlying = (IWritableDictionary<Object>) underlying;
	}

	/**
	 * @param dictionary a dictionary
	 * @param <K> the type of the keys
	 * @return a dictionary mapping the keys of the given one and null, the given one if it already maps null
	 */
	public static <K> IWritableDictionary<K> wrap(final IWritableDictionary<K> dictionary) {
		// A dictionary that already maps null is returned as is, so wrapping twice never stacks
		// two decorators.
		return dictionary.isNullable() ? dictionary : new NullableDictionary<>(dictionary);
	}

	/**
	 * @return the decorated dictionary
	 */
	public IWritableDictionary<Object> getUnderlying() {
		return this.underlying;
	}

	/**
	 * @param key a key
	 * @return the key stored in the underlying dictionary
	 */
	protected static Object encode(final Object key) {
		// The enum constant is its own class, so it never equals a key of the caller's type. It
		// stands for null in the underlying dictionary, which rejects null.
		return key == null ? NullKey.INSTANCE : key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public K read(final int position) {
		final Object key = this.underlying.read(position);
		// An identity test is enough: the enum constant is unique, and it is still unique after
		// deserialization.
		return key == NullKey.INSTANCE ? null : (K) key;
	}

	@Override
	public int readInt(final int position) {
		// The position must not hold the null key: unboxing null throws NullPointerException.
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
	public void copyInto(final int position, final IWritableCell cell) {
		final K key = read(position);
		if (key == null) {
			cell.writeNull();
		} else {
			cell.write(key);
		}
	}

	@Override
	public int size() {
		// The null key, once mapped, counts as one key.
		return this.underlying.size();
	}

	@Override
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	public long getDictionaryId() {
		return this.underlying.getDictionaryId();
	}

	@Override
	public boolean isNullable() {
		return true;
	}

	@Override
	public int getPosition(final K key) {
		return this.underlying.getPosition(encode(key));
	}

	@Override
	public int getIntPosition(final int key) {
		// A primitive key is never null, so it goes straight to the underlying dictionary without
		// encoding.
		return this.underlying.getIntPosition(key);
	}

	@Override
	public int getLongPosition(final long key) {
		return this.underlying.getLongPosition(key);
	}

	@Override
	public int getFloatPosition(final float key) {
		return this.underlying.getFloatPosition(key);
	}

	@Override
	public int getDoublePosition(final double key) {
		return this.underlying.getDoublePosition(key);
	}

	@Override
	public int map(final K key) {
		return this.underlying.map(encode(key));
	}

	@Override
	public int mapInt(final int key) {
		return this.underlying.mapInt(key);
	}

	@Override
	public int mapLong(final long key) {
		return this.underlying.mapLong(key);
	}

	@Override
	public int mapFloat(final float key) {
		return this.underlying.mapFloat(key);
	}

	@Override
	public int mapDouble(final double key) {
		return this.underlying.mapDouble(key);
	}

	@Override
	public boolean supportConcurrentReads() {
		return this.underlying.supportConcurrentReads();
	}

	@Override
	public boolean supportConcurrentWrites() {
		return this.underlying.supportConcurrentWrites();
	}

	@Override
	public void clear() {
		this.underlying.clear();
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.underlying.compress(destroyOnly);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The identifier and order in the statistic are those of the underlying dictionary.
		return AbstractDictionary.createDefaultMemoryStatistics(this)
				.withChild(this.underlying.getMemoryStatistic().setName("Underlying"))
				.build();
	}

	@Override
	public String toString() {
		return "Nullable " + this.underlying;
	}

}
