/*
 * Provides a read-only int set that is permanently empty, for code that expects a Trove TIntSet.
 * The private constructor leaves INSTANCE as the single object, and every iterator() call returns
 * the same ITERATOR, which works because that iterator keeps no position. Queries answer as if for
 * zero elements. add, remove and addAll(Collection) always throw UnsupportedOperationException,
 * and the other addAll and removeAll overloads throw only when given elements. retainAll and clear
 * succeed without changing anything.
 */
package com.selsaren.trove.impl;

import com.selsaren.util.impl.QfsArrays;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.Collection;

/**
 * {@link TIntSet} implementation that is always empty.
 * This set is read only: there is no way to modify it.
 * <p>
 * There is a single empty set instance: {@link #INSTANCE}.
 *
 */
public class QIntEmptySet implements TIntSet {

	/** @see #iterator() */
	protected static final TIntIterator ITERATOR = new QIntEmptySetIterator();

	/** The unique instance */
	public static final QIntEmptySet INSTANCE = new QIntEmptySet();

	/** Constructor */
	private QIntEmptySet() {
	}

	@Override
	public int getNoEntryValue() {
		return -2;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public boolean contains(int entry) {
		return false;
	}

	@Override
	public TIntIterator iterator() {
		return ITERATOR;
	}

	@Override
	public int[] toArray() {
		return QfsArrays.EMPTY_INT_ARRAY;
	}

	@Override
	public int[] toArray(int[] dest) {
		return QfsArrays.EMPTY_INT_ARRAY;
	}

	@Override
	public boolean add(int entry) {
		throw new UnsupportedOperationException("Cannot add an element into an empty set");
	}

	@Override
	public boolean remove(int entry) {
		throw new UnsupportedOperationException("Cannot remove an element from an empty set");
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		// True only for an empty argument, since a set without elements cannot contain any element
		// of a non-empty collection; a null collection is not checked here.
		return collection.isEmpty();
	}

	@Override
	public boolean containsAll(TIntCollection collection) {
		return collection.isEmpty();
	}

	@Override
	public boolean containsAll(int[] array) {
		// A null array counts as empty here, so containsAll(null) returns true.
		return array == null || array.length == 0;
	}

	@Override
	public boolean addAll(Collection<? extends Integer> collection) {
		throw new UnsupportedOperationException("Cannot add an element into an empty set");
	}

	@Override
	public boolean addAll(TIntCollection collection) {
		// An empty argument would add nothing, so it is accepted and reports no change; even one
		// element makes this throw.
		if (!collection.isEmpty()) {
			throw new UnsupportedOperationException("Cannot add an element into an empty set");
		}
		return false;
	}

	@Override
	public boolean addAll(int[] array) {
		if (array != null && array.length != 0) {
			throw new UnsupportedOperationException("Cannot add an element into an empty set");
		}
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		// Retaining within an empty set can remove nothing, so every retainAll overload returns
		// false whatever the argument.
		return false;
	}

	@Override
	public boolean retainAll(TIntCollection collection) {
		return false;
	}

	@Override
	public boolean retainAll(int[] array) {
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// Only a null or empty argument returns false; any element in the argument throws, even
		// though nothing could be removed.
		if (collection != null && !collection.isEmpty()) {
			throw new UnsupportedOperationException("Cannot remove an element from an empty set");
		}
		return false;
	}

	@Override
	public boolean removeAll(TIntCollection collection) {
		if (collection != null && !collection.isEmpty()) {
			throw new UnsupportedOperationException("Cannot remove an element from an empty set");
		}
		return false;
	}

	@Override
	public boolean removeAll(int[] array) {
		if (array != null && array.length != 0) {
			throw new UnsupportedOperationException("Cannot remove an element from an empty set");
		}
		return false;
	}

	@Override
	public void clear() {
		// Do nothing.
	}

	@Override
	public boolean forEach(TIntProcedure procedure) {
		// With no element, the procedure is never called and cannot stop the loop early, so true
		// is returned.
		return true;
	}

	/**
	 * {@link TIntIterator} implementation that cannot iterate.
	 *
	 */
	protected static final class QIntEmptySetIterator implements TIntIterator {

		@Override
		public boolean hasNext() {
			// This instance is shared by every caller of iterator() and holds no state, so hasNext
			// stays false for all of them.
			return false;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Cannot remove an element from an empty set");
		}

		@Override
		public int next() {
			throw new UnsupportedOperationException("Cannot iterate over an empty set");
		}

	}
}
