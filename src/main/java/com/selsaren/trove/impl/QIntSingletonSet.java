package com.selsaren.trove.impl;

import com.selsaren.util.impl.QfsArrays;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This set has at most one element. It cannot be modified, except by
 * {@link #retainAll(TIntCollection)} which may empty it.
 */
public class QIntSingletonSet implements TIntSet {
	/** Value marking the set as empty; also the "no entry" value. */
	protected static final int EMPTY = -2;

	/** The element, or {@link #EMPTY} if the set is empty. */
	protected int value;


	/**
	 * Constructor of a {@link QIntSingletonSet}.
	 *
	 * @param value The element.
	 */
	public QIntSingletonSet(int value) {
		this.value = value;
	}

	@Override
	public int getNoEntryValue() {
		// The same sentinel as the element marker: constructing with -2 yields a set that reports
		// itself empty.
		return EMPTY;
	}

	@Override
	public int size() {
		return isEmpty() ? 0 : 1;
	}

	@Override
	public boolean isEmpty() {
		return value == EMPTY;
	}

	@Override
	public boolean contains(int entry) {
		// Compares even when empty, so contains(-2) is true on an emptied set.
		return value == entry;
	}

	@Override
	public TIntIterator iterator() {
		/**
		 * An iterator for this singleton set.
		 */
		return new TIntIterator() {

			/** The iterator is initially "before the element", i.e. {@link #hasNext()} returns true unless the set is empty. */
			private boolean hasNext = !isEmpty();


			@Override
			public void  remove() {
				throw new UnsupportedOperationException("This set cannnot be modified.");
			}

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public int next() {
				if (hasNext) {
					hasNext = false;
					return value;
				} else {
					throw new NoSuchElementException();
				}
			}
		};			
	}

	@Override
	public int[] toArray() {
		if (this.isEmpty()) {
			return QfsArrays.EMPTY_INT_ARRAY;
		} else{
			return new int[] {value};
		}
	}
	
	
	
	@Override
	public int[] toArray(int[] dest) {
		
		// Always writes value into dest[0], even when the set is empty, where it writes the -2
		// marker; remaining slots get the no-entry value.
		if (dest.length != 0) {
			dest[0] = this.value;
			for (int i = 1; i < dest.length; i ++) {
				dest[i] = this.getNoEntryValue();
			}
		}
		return dest;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		final int size = collection.size();
		// More than one element can never be contained; the size test relies on the collection
		// having no duplicates.
		if (size > 1) {
			return false;
		} else if (size == 1) {
			final Iterator iterator = collection.iterator();
			if (iterator.hasNext()) {
				final Object element = iterator.next();
				if (element instanceof Integer) {
					// Only Integer elements can match; a Long of the same value returns false.
					return value == (Integer) element;
				} else {
					return false;
				}
			}
		}
		// The empty collection is contained in any set, including an emptied one.
		return true;
	}

	@Override
	public boolean containsAll(TIntCollection collection) {
		final int size = collection.size();
		if (size > 1) {
			return false;
		} else if (size == 1) {
			// Fetches the single element without checking hasNext, trusting size() to be accurate.
			return value == collection.iterator().next();
		}
		return true;
	}

	@Override
	public boolean containsAll(int[] array) {
		final int size = array.length;
		// Duplicates count toward the length, so {5, 5} returns false even when the set holds 5.
		if (size > 1) {
			return false;
		} else if (size == 1) {
			return value == array[0];
		}
		return true;
	}

	@Override
	public boolean forEach(TIntProcedure procedure) {
		// An emptied set never calls the procedure and reports completion.
		if (value != EMPTY) {
			return procedure.execute(value);
		} else {
			return true;
		}
	}

	/**
	 * Not supported: this set cannot be modified.
	 */
	@Override
	public boolean add(int entry) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	/**
	 * Not supported: this set cannot be modified.
	 */
	@Override
	public boolean remove(int entry) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	/**
	 * Not supported: this set cannot be modified.
	 */
	@Override
	public boolean addAll(Collection<? extends Integer> collection) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	/**
	 * Not supported: this set cannot be modified.
	 */
	@Override
	public boolean addAll(TIntCollection collection) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	/**
	 * Not supported: this set cannot be modified.
	 */
	@Override
	public boolean addAll(int[] array) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	@Override
	public boolean retainAll(TIntCollection collection) {
		// The only mutation allowed: the set empties itself when its value is absent from the
		// collection.
		if (collection.contains(value)) {
			return false;
		} else {
			// Setting the sentinel is how emptiness is represented; size and isEmpty read it.
			value = EMPTY;
			return true;
		}
	}

	/**
	 * Not supported: this set cannot be modified.
	 */
	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	/**
	 * Not supported: this set cannot be modified.
	 */
	@Override
	public boolean retainAll(int[] array) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	@Override
	public boolean removeAll(TIntCollection collection) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	@Override
	public boolean removeAll(int[] array) {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("This set cannnot be modified.");
	}
}
