package com.selsaren.trove.impl;

import gnu.trove.map.hash.TObjectLongHashMap;

/**
 * Implementation of a Trove map linking objects to long. Its constructors call the super one
 * with a load factor of 0.5.
 *
 * @param <K>
 * 		Type of the keys
 */
public class QObjectLongMap<K> extends TObjectLongHashMap<K> {

	/**
	 * Sets the default value for the new map.
	 *
	 * @param noEntryValue
	 *            The default value for the map.
	 */
	public QObjectLongMap(long noEntryValue) {
		// noEntryValue is what get returns for a missing key, so it cannot be told apart from a
		// stored value equal to it.
		super(10, 0.5f, noEntryValue);
	}

	/**
	 * Sets the default value for the new map and its initial capacity.
	 *
	 * @param noEntryValue
	 *            The default value for the map.
	 * @param initialCapacity The map initial capacity.
	 */
	public QObjectLongMap(long noEntryValue, int initialCapacity) {
		// Same load factor of 0.5, with the given initial capacity.
		super(initialCapacity, 0.5f, noEntryValue);
	}

}
