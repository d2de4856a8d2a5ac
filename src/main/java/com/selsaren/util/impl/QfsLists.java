package com.selsaren.util.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * Helpers on lists.
 */
public class QfsLists {

	private QfsLists() {}

	/**
	 * @param size the size of the list
	 * @param elements the element at each index
	 * @return a new list of the elements at the indices from 0 to size - 1
	 */
	public static <T> List<T> of(final int size, final IntFunction<? extends T> elements) {
		// Presized to size; a negative size makes ArrayList throw IllegalArgumentException.
		final List<T> list = new ArrayList<>(size);
		for (int i = 0; i < size; ++i) {
			list.add(elements.apply(i));
		}
		return list;
	}

	/**
	 * @param elements some elements
	 * @param filter the filter of the elements to keep
	 * @return a new list of the elements matching the filter, in their order
	 */
	public static <T> List<T> filter(final Collection<? extends T> elements, final Predicate<? super T> filter) {
		// Presized to the input size, the most the filter can keep.
		final List<T> list = new ArrayList<>(elements.size());
		for (final T element : elements) {
			if (filter.test(element)) {
				list.add(element);
			}
		}
		return list;
	}

	/**
	 * @param elements some elements
	 * @param selector the selector of the elements to replace
	 * @param replacement the replacement of a selected element
	 * @return a new list of the elements in their order, the selected ones replaced
	 */
	public static <T> List<T> replace(
			final Collection<? extends T> elements,
			final Predicate<? super T> selector,
			final Function<? super T, ? extends T> replacement) {
		final List<T> list = new ArrayList<>(elements.size());
		for (final T element : elements) {
			// Only selected elements go through the replacement; the others are kept as the same
			// instances.
			list.add(selector.test(element) ? replacement.apply(element) : element);
		}
		return list;
	}

	/**
	 * @param list a list
	 * @return an iterator over the list from its end to its start, whose {@link ListIterator#next() next} gives the
	 *         previous element; {@link ListIterator#remove() remove} removes the last given element from the list
	 */
	public static <T> ListIterator<T> reverseIterator(final List<T> list) {
		// Starts the underlying cursor after the last element, so the first next gives the last
		// element.
		final ListIterator<T> iterator = list.listIterator(list.size());
		return new ListIterator<T>() {

			@Override
			public boolean hasNext() {
				return iterator.hasPrevious();
			}

			@Override
			public T next() {
				return iterator.previous();
			}

			@Override
			public boolean hasPrevious() {
				return iterator.hasNext();
			}

			@Override
			public T previous() {
				return iterator.next();
			}

			@Override
			public int nextIndex() {
				// Indices stay those of the underlying list: the first next has index size - 1,
				// and nextIndex is -1 once all elements are given.
				return iterator.previousIndex();
			}

			@Override
			public int previousIndex() {
				return iterator.nextIndex();
			}

			@Override
			public void remove() {
				// remove and set act on the element last given by next or previous, as the
				// underlying iterator tracks it.
				iterator.remove();
			}

			@Override
			public void set(final T e) {
				iterator.set(e);
			}

			@Override
			public void add(final T e) {
				iterator.add(e);
				// Keeps the added element behind the cursor of this reverse iteration
				iterator.previous();
			}
		};
	}

}
