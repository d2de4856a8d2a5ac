package com.selsaren.util;

import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * {@link IIntIntMultiMap} whose values are int lists.
 */
public class IntIntArrayListMultiMap implements IIntIntMultiMap<TIntList> {

	/** The values by key */
	protected final TIntObjectHashMap<TIntList> map;

	/**
	 * @param noEntryKey the key value standing for no key, never used as a key
	 */
	public IntIntArrayListMultiMap(final int noEntryKey) {
		// Load factor 0.5 keeps the table at most half full.
		this.map = new TIntObjectHashMap<>(10, 0.5f, noEntryKey);
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public int[] keys() {
		return map.keys();
	}

	@Override
	public boolean containsKey(final int key) {
		return map.containsKey(key);
	}

	@Override
	public TIntList get(final int key) {
		// The returned list is the one stored by put, so changing it changes the map. A missing
		// key gives null.
		return map.get(key);
	}

	@Override
	public TIntList put(final int key, final TIntList values) {
		return map.put(key, values);
	}

	@Override
	public TIntList remove(final int key) {
		return map.remove(key);
	}

	@Override
	public String toString() {
		return map.toString();
	}

}
