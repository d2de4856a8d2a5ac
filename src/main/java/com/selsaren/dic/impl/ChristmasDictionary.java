package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.Types;

/**
 * A concurrent dictionary of objects. The null key is not accepted: wrap the dictionary in a
 * {@link NullableDictionary} to map it.
 *
 * @param <K> the type of the keys
 */
public class ChristmasDictionary<K> extends AChristmasDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** The default base 2 logarithm of the initial key capacity. */
	public static final int DEFAULT_ORDER = 4;

	/**
	 * Creates a dictionary for 16 keys, allocated with the default allocator.
	 */
	public ChristmasDictionary() {
		// Order 4 gives an initial capacity of 2^4 = 16 keys.
		this(Chunks.allocator(), DEFAULT_ORDER);
	}

	/**
	 * @param allocator allocates the chunks
	 * @param order the base 2 logarithm of the initial key capacity
	 */
	public ChristmasDictionary(final IChunkAllocator allocator, final int order) {
		super(allocator, Types.TYPE_OBJECT, order);
	}

	@Override
	protected K getNullValue() {
		// Null marks the slots whose key is not written yet, so null itself cannot be mapped as a
		// key.
		return null;
	}

	@Override
	protected void initializeKeyChunk(final IChunk<K> chunk, final K nullValue) {
		// A new chunk of objects holds only nulls already
	}

	@Override
	public int mapInt(final int key) {
		// The primitive is boxed, and then cast to K without any runtime check. A K that does not
		// accept the boxed type fails only where the key is later used as a K.
		return map(cast(key));
	}

	@Override
	public int mapLong(final long key) {
		return map(cast(key));
	}

	@Override
	public int mapFloat(final float key) {
		return map(cast(key));
	}

	@Override
	public int mapDouble(final double key) {
		return map(cast(key));
	}

	@Override
	public int getIntPosition(final int key) {
		return getPosition(cast(key));
	}

	@Override
	public int getLongPosition(final long key) {
		return getPosition(cast(key));
	}

	@Override
	public int getFloatPosition(final float key) {
		return getPosition(cast(key));
	}

	@Override
	public int getDoublePosition(final double key) {
		return getPosition(cast(key));
	}

	@Override
	public int readInt(final int position) {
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

	@SuppressWarnings("unchecked")
	private static <K> K cast(final Object key) {
		return (K) key;
	}

}
