package com.selsaren.trove.impl;

import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * Implementation of a Trove map linking int keys to objects. Its constructors call the super
 * one with a load factor of 0.5.
 *
 * @param <V>
 * 		Type of the values
 *
 */
public class QIntObjectMap<V> extends TIntObjectHashMap<V> {

	/** Default constructor. */
	public QIntObjectMap() {
		super();
	}

	/**
	 * Sets the default value for the new map.
	 *
	 * @param noKeyValue
	 * 		The default value for the map.
	 */
	public QIntObjectMap(int noKeyValue) {
		// Starts with capacity 10; a load factor of 0.5 resizes once the table is half full.
		super(10, 0.5f, noKeyValue);
	}

	/**
	 * Sets the default value for the new map and its initial capacity.
	 *
	 * @param noKeyValue
	 * 		The default value for the map.
	 * @param initialCapacity
	 * 		The map initial capacity.
	 */
	public QIntObjectMap(int noKeyValue, int initialCapacity) {
		super(initialCapacity, 0.5f, noKeyValue);
	}
}
