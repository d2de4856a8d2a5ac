package com.selsaren.dic;

import com.ixdaro.util.cells.IReadableCell;
import com.selsaren.memory.ICompressible;
import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * A dictionary to which keys can be added.
 *
 * @param <K> the type of the keys
 */
public interface IWritableDictionary<K> extends IDictionary<K>, IMemoryMonitored, ICompressible {

	/**
	 * Adds a key if it is not in the dictionary yet.
	 *
	 * @param key a key
	 * @return the position of the key
	 */
	int map(K key);

	/**
	 * @param key an int key
	 * @return the position of the key, added if needed
	 */
	int mapInt(int key);

	/**
	 * @param key a long key
	 * @return the position of the key, added if needed
	 */
	int mapLong(long key);

	/**
	 * @param key a float key
	 * @return the position of the key, added if needed
	 */
	int mapFloat(float key);

	/**
	 * @param key a double key
	 * @return the position of the key, added if needed
	 */
	int mapDouble(double key);

	/**
	 * @param cell a cell holding a key
	 * @return the position of the key, added if needed
	 */
	@SuppressWarnings("unchecked")
	default int mapFromCell(final IReadableCell cell) {
		// The cast is erased and not checked here: a cell holding something other than a K fails
		// only where the key is used as a K.
		return map((K) cell.read());
	}

	/**
	 * @return true if the dictionary can be read while it is written
	 */
	boolean supportConcurrentReads();

	/**
	 * @return true if several threads can add keys at once
	 */
	boolean supportConcurrentWrites();

	/**
	 * Removes all the keys.
	 */
	void clear();

	/**
	 * Releases the resources of this dictionary, which must not be used afterwards.
	 */
	void destroy();

}
