package com.selsaren.trove.impl;

import gnu.trove.impl.unmodifiable.TUnmodifiableIntIntMap;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * Implementation of a Trove map linking ints to ints, with a load factor of 0.5.
 */
public class QIntIntHashMap extends TIntIntHashMap {

	/** The empty map, read only */
	public static final TIntIntMap EMPTY_MAP = new TUnmodifiableIntIntMap(new QIntIntHashMap());

	/** Default constructor. */
	public QIntIntHashMap() {
		// Load factor 0.5 keeps the table at most half full, trading memory for shorter probe
		// chains.
		super(10, 0.5f);
	}

	/**
	 * Creates a map from its keys and values.
	 *
	 * @param keys the keys
	 * @param values the value of each key, at the same index
	 */
	public QIntIntHashMap(int[] keys, int[] values) {
		// At least 10, so an empty key array still gets the default capacity. A duplicate key
		// keeps its last value, and values must be at least as long as keys.
		super(Math.max(keys.length, 10), 0.5f);
		for (int i = 0; i < keys.length; ++i) {
			put(keys[i], values[i]);
		}
	}

}
