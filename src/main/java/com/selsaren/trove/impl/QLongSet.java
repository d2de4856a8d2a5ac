package com.selsaren.trove.impl;

import gnu.trove.TLongCollection;
import gnu.trove.set.hash.TLongHashSet;

/**
 * Convenience constructors for {@link TLongHashSet}.
 *
 */
public class QLongSet extends TLongHashSet {

	/** Default constructor. */
	public QLongSet() {
		super();
	}

	/**
	 * Sets the "no entry" value for the new set.
	 *
	 * @param noEntryValue The "no entry" value for the set.
	 */
	public QLongSet(long noEntryValue) {
		super(10, 0.5f, noEntryValue);
	}

	/**
	 * Constructor from a collection.
	 *
	 * @param collection The collection to create the set.
	 * @param noEntryValue The "no entry" value for the set.
	 */
	public QLongSet(TLongCollection collection, long noEntryValue) {
		// At least 10 slots; a null collection throws NullPointerException.
		this(Math.max(collection.size(), 10), noEntryValue);
		addAll(collection);
	}

	/**
	 * Constructor from a long array.
	 *
	 * @param array The array to create the set.
	 * @param noEntryValue The "no entry" value for the set.
	 */
	public QLongSet(long[] array, long noEntryValue) {
		this(Math.max(array.length, 10), noEntryValue);
		// Duplicates in the array collapse to one entry.
		addAll(array);
	}

	/**
	 * Sets the "no entry" value for the new set, and also defines an initial size for the set.
	 *
	 * @param initialCapacity The initial capacity of the set.
	 * @param noEntryValue The "no entry" value for the set.
	 */
	public QLongSet(int initialCapacity, long noEntryValue) {
		// Load factor 0.5 keeps the table at most half full before it grows.
		super(initialCapacity, 0.5f, noEntryValue);
	}

}
