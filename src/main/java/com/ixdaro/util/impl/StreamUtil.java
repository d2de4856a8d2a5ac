package com.ixdaro.util.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BinaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Helpers on {@link Stream streams}.
 */
public final class StreamUtil {

	private StreamUtil() {
		// Static helpers only
	}

	/**
	 * Keeps the elements of a stream that are instances of a class, cast to that class.
	 *
	 * @param stream the stream
	 * @param resultClass the class of the kept elements
	 * @param <T> the type of the kept elements
	 * @return the stream of the kept elements
	 */
	public static <T> Stream<T> filter(final Stream<?> stream, final Class<T> resultClass) {
		// Null elements are dropped, since isInstance(null) is false.
		return stream.filter(resultClass::isInstance).map(resultClass::cast);
	}

	/**
	 * Keeps the elements of a collection that are instances of a class, cast to that class.
	 *
	 * @param collection the collection
	 * @param resultClass the class of the kept elements
	 * @param <T> the type of the kept elements
	 * @return the stream of the kept elements
	 */
	public static <T> Stream<T> filter(final Collection<?> collection, final Class<T> resultClass) {
		return filter(collection.stream(), resultClass);
	}

	/**
	 * Returns a collector of the elements that appear more than once in a stream.
	 *
	 * @param <T> the type of the elements
	 * @return the collector of the duplicated elements
	 */
	public static <T> Collector<T, ?, Set<T>> toDuplicatesCollector() {
		final class Duplicates {
			final Set<T> seen = new HashSet<>();
			final Set<T> duplicates = new HashSet<>();

			void add(final T element) {
				// Set.add returns false for an element already seen, so the second and later
				// occurrences mark it as a duplicate; the set reports it once.
				if (!this.seen.add(element)) {
					this.duplicates.add(element);
				}
			}

			Duplicates merge(final Duplicates other) {
				// The other side's seen elements go through add, so an element seen once on each
				// side becomes a duplicate: [a] merged with [a] gives {a}. Its own duplicates are
				// added separately because its seen set holds each element only once.
				other.seen.forEach(this::add);
				this.duplicates.addAll(other.duplicates);
				return this;
			}
		}
		return Collector.of(Duplicates::new, Duplicates::add, Duplicates::merge, d -> d.duplicates);
	}

	/**
	 * Returns the combiner of a reduction that must run sequentially: it fails when called, which
	 * only happens for a parallel stream.
	 *
	 * @param <U> the type of the reduced value
	 * @return the combiner
	 */
	public static <U> BinaryOperator<U> noParallelReduction() {
		return (a, b) -> {
			// Collectors call the combiner only for parallel streams, so a sequential reduction
			// never reaches this.
			throw new UnsupportedOperationException("This reduction cannot run on a parallel stream.");
		};
	}

	/**
	 * Returns the merge function of a map collector that refuses two values for the same key.
	 *
	 * @param <T> the type of the values
	 * @return the merge function
	 */
	public static <T> BinaryOperator<T> uniqKeysMergeFunction() {
		return (a, b) -> {
			throw new IllegalStateException("Duplicate key: values " + a + " and " + b + " are mapped to the same key.");
		};
	}

	/**
	 * Returns a collector of map entries into an unmodifiable map. Two entries with the same key are
	 * refused.
	 *
	 * @param <K> the type of the keys
	 * @param <V> the type of the values
	 * @return the collector
	 */
	public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesToUnmodifiableMap() {
		// toUnmodifiableMap throws IllegalStateException on a duplicate key and
		// NullPointerException on a null key or value.
		return Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue);
	}

	/**
	 * Returns a sequential stream of the remaining elements of an iterator.
	 *
	 * @param iterator the iterator
	 * @param <T> the type of the elements
	 * @return the stream
	 */
	public static <T> Stream<T> toStream(final Iterator<T> iterator) {
		// The size is unknown and the order is the iterator's; the stream is sequential.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
	}

	/**
	 * Returns a sequential stream of the elements of an iterable.
	 *
	 * @param iterable the iterable
	 * @param <T> the type of the elements
	 * @return the stream
	 */
	public static <T> Stream<T> toStream(final Iterable<T> iterable) {
		return StreamSupport.stream(iterable.spliterator(), false);
	}

	/**
	 * Returns a sequential stream of the remaining records of a cursor. Each record is read when the
	 * stream reaches it, and is only valid until the cursor moves to the next one.
	 *
	 * @param cursor the cursor
	 * @return the stream of its records
	 */
	public static Stream<IRecordReader> toStream(final ICursor cursor) {
		return toStream(new Iterator<IRecordReader>() {

			/** Whether the cursor has been moved to a record not yet returned. */
			private boolean moved;

			/** Whether the cursor is on a record. */
			private boolean onRecord;

			@Override
			public boolean hasNext() {
				// The cursor moves at most once per returned record, so calling hasNext several
				// times does not skip records.
				if (!this.moved) {
					this.onRecord = cursor.next();
					this.moved = true;
				}
				return this.onRecord;
			}

			@Override
			public IRecordReader next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Cleared so the next hasNext moves the cursor; the record is read from the
				// cursor's current position before that move.
				this.moved = false;
				return cursor.getRecord();
			}
		});
	}

	/**
	 * Returns the stream of the indexes of a list, in order.
	 *
	 * @param list the list
	 * @return the stream of its indexes
	 */
	public static IntStream ofIndexes(final List<?> list) {
		// The range uses the size at call time; later changes to the list do not affect it.
		return IntStream.range(0, list.size());
	}
}
