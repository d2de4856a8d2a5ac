package com.selsaren.trove.impl;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Convenience constructor for {@link TIntHashSet}.
 *
 */
public class QIntSet extends TIntHashSet {

	/** Default constructor. */
	public QIntSet() {
		super();
	}

	/**
	 * Sets the "no entry" value for the new set.
	 *
	 * @param noEntryValue
	 *            The "no entry" value for the set.
	 */
	public QIntSet(int noEntryValue) {
		// Capacity 10 and load factor 0.5, like the other constructors of this class.
		super(10, 0.5f, noEntryValue);
	}

	/**
	 * Constructor from a collection.
	 *
	 * @param collection
	 * 		The collection to create the set.
	 * @param noEntryValue
	 * 		see {@link #getNoEntryValue()}
	 */
	public QIntSet(TIntCollection collection, int noEntryValue) {
		// At least 10 slots even for small inputs; a null collection throws NullPointerException.
		this(Math.max(collection.size(), 10), noEntryValue);
		addAll(collection);
	}

	/**
	 * Constructor from an int array.
	 *
	 * @param array
	 * 		The array to create the set.
	 * @param noEntryValue
	 * 		see {@link #getNoEntryValue()}
	 */
	public QIntSet(int[] array, int noEntryValue) {
		this(Math.max(array.length, 10), noEntryValue);
		// Duplicates in the array collapse to one entry.
		addAll(array);
	}

	/**
	 * Sets the "no entry" value for the new set, and also defines an initial size for the set.
	 *
	 * @param initialCapacity
	 * 		The initial capacity of the set.
	 * @param noEntryValue
	 * 		The "no entry" value for the set.
	 */
	public QIntSet(int initialCapacity, int noEntryValue) {
		super(initialCapacity, 0.5f, noEntryValue);
	}


	/**
	 * Returns the maximum value of {@code set}, or -1 if the set holds no value greater than -1.
	 *
	 * @param set
	 * 		The set for which to find the maximum.
	 *
	 * @return The maximum.
	 */
	public static int findMaximum(final TIntSet set) {
		// Starting at -1 means an empty set, or one with only values below -1, yields -1, so the
		// result cannot tell these apart from a real -1.
		int max = -1;
		TIntIterator it = set.iterator();
		while (it.hasNext()) {
			int v = it.next();
			max = Math.max(max, v);
		}
		return max;
	}
}
