package com.syvirel.fwk.util.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A collection of utility methods for the Collection API of java.
 *
 */
@InternalApi(since = "6.0.4")
public class QfsCollections {

  private QfsCollections() {
    //no instantiation
  }

  /**
   * Apply the given filter on the collection.
   *
   * @param list the collection to filter
   * @param filter the filter to apply
   * @return The filtered list.
   */
  public static <T> List<T> filter(Collection<T> list, Predicate<T> filter) {
    // Returns a new mutable list; the input is not changed.
    return list.stream().filter(filter).collect(Collectors.toList());
  }

  /**
   * Take a collection of elements of type I and produce a list by producing elements of type O from the original
   * elements.
   *
   * @param original The collection to transform
   * @param mapper   The function converting original elements into new ones.
   * @return The new list.
   */
  public static <I, O> List<O> map(final Collection<? extends I> original,
      final Function<I, O> mapper) {
    return original.stream().map(mapper).collect(Collectors.toList());
  }

  /**
   * Map the keys of the given map to new ones.
   * <p>
   * Note that as we use {@link Collectors#toUnmodifiableMap(Function, Function)}, we expect that values of the original
   * map to not be null.
   *
   * @param original       The original map to apply key transformation to.
   * @param transformation The transformation to apply.
   * @return The new transformed map.
   */
  public static <OldKeyT, NewKeyT, ValueT> Map<NewKeyT, ValueT> mapKeys(final Map<OldKeyT, ValueT> original,
      final Function<OldKeyT, NewKeyT> transformation) {
    // Throws IllegalStateException if two old keys transform to the same new key, and
    // NullPointerException on null keys or values.
    return original.entrySet()
        .stream()
        .collect(Collectors.toUnmodifiableMap(
            entry -> transformation.apply(entry.getKey()),
            Map.Entry::getValue
        ));
  }

  /**
   * Keeps keys unchanged; the result is unmodifiable and rejects null transformed values.
   */
  public static <KeyT, OlValueT, NewValueT> Map<KeyT, NewValueT> mapValues(final Map<KeyT, OlValueT> original,
      final Function<OlValueT, NewValueT> transformation) {
    return original.entrySet()
        .stream()
        .collect(Collectors.toUnmodifiableMap(
            Map.Entry::getKey,
            entry -> transformation.apply(entry.getValue())
        ));
  }

  /**
   * Filters elements in a collection according to an instance check, then return them as elements of the filtered
   * class (or subclass).
   * <p>
   * Basically, {@link StreamUtil#filter}, but on a collection and directly returning a list.
   *
   * @param original    The collection of elements to filter.
   * @param resultClass The class to filter elements.
   * @return A list of elements of resultClass.
   */
  public static <T> List<T> filterAndCast(final Collection<?> original, final Class<T> resultClass) {
    return StreamUtil.filter(
            original.stream(),
            resultClass)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Reduce a collection to one element.
   *
   * @param items   Collection to reduce
   * @param initial Initial value of the result struct
   * @param reducer Global Reduce function
   * @return Resulting element.
   */
  public static <T, ResultT> ResultT reduce(
      Collection<T> items,
      final ResultT initial,
      BiFunction<T, ResultT, ResultT> reducer) {
    // Folds left to right in the collection's iteration order; an empty collection returns initial
    // unchanged.
    ResultT resultT = initial;
    for (T i : items) {
      resultT = reducer.apply(i, resultT);
    }
    return resultT;
  }

  /**
   * Mutating variant: the reducer updates initial in place, its return value is ignored, and the
   * same instance is returned.
   */
  public static <T, ResultT> ResultT reduce(Collection<T> items,  BiFunction<T, ResultT, Void> reducer,
      final ResultT initial) {
    for (T i : items) {
      reducer.apply(i, initial);
    }
    return initial;
  }

  /**
   * A Set operand is returned as is, not copied, so changes to the result affect the caller's set.
   */
  public static Set<Object> castToSet(final Object operand) {
    Set<Object> set = null;
    if (operand instanceof Object[]) {
      final Object[] arrayOperand = (Object[]) operand;
      set = new HashSet<>(Arrays.asList(arrayOperand));
    } else if (operand instanceof Set) {
      set = (Set<Object>) operand;
    } else if (operand instanceof Collection) {
      final Collection<Object> collOperand = (Collection<Object>) operand;
      set = new HashSet<>(collOperand);
    } else {
      // A null operand also ends here, since instanceof is false for null.
      throw new IllegalArgumentException(operand + "is neither a collection nor a set.");
    }
    return set;
  }

  /** Add {@code elem} to {@code set}. If {@code set} is {@code null}, then create it. */
  public static <T> Set<T> addToSet(Set<T> set, T elem) {
    if (set == null) {
      // Callers must use the returned set, since a newly created one is not visible through their
      // argument.
      set = new HashSet<>();
    }
    set.add(elem);
    return set;
  }


  /**
   * Check that the given {@link Collection} is non-null and non-empty.
   */
  public static <T> Collection<T> requireNonEmpty(Collection<T> obj, String message)
      throws NullPointerException, IllegalArgumentException {
    Objects.requireNonNull(obj, message);
    if (obj.isEmpty()) {
      throw new IllegalArgumentException(message);
    }
    return obj;
  }
  
  /**
   * Merge the two given Collections by creating a new one from the given Supplier and populate it with all the elements from {@code c1} and {@code c2}.
   * If only one of the collections is {@code null} return the other one.
   * If both are {@code null} return {@code null}.
   *
   * @param colConstructor A {@link Supplier} to instantiate the new {@link Collection}
   * @param c1 A collection.
   * @param c2 A collection.
   * @return The merged collection of <code>c1</code> and <code>c2</code>.
   */
  public static <E> Collection<? extends E> merge(Supplier<Collection<E>> colConstructor, Collection<? extends E> c1, Collection<? extends E> c2) {
    // With one side null the other is returned itself, not copied into a new collection.
    if (c1 == null) {
      return c2;
    } else if (c2 == null) {
      return c1;
    }

    final Collection<E> result = colConstructor.get();
    result.addAll(c1);
    result.addAll(c2);
    return result;
  }

  /**
   * Merge all given iterators sequentially.
   * <p>
   * Warning: The returned iterator does not handle concurrent modification.
   *
   * @return an iterator iterating through all the given iterators sequentially
   */
  @SafeVarargs
  public static <E> Iterator<E> merge(final Iterator<? extends E>... iterators) {
    return new MergeIterator<>(iterators);
  }

  /**
   * Create an Iterator over several Iterables by sequencing the Iterators
   * in the defined order.
   *
   * @param iterables The collections to iterate over.
   * @param        <E>        The type of objects.
   * @return        A sequential aggregated iteration of the targeted elements.
   */
  @SuppressWarnings("unchecked")
  public static <E> Iterator<? extends E> iterator(final Iterable<? extends E>... iterables) {

    // A single iterable skips the MergeIterator wrapper; an empty array still goes through it and
    // yields nothing.
    if (iterables.length == 1) {
      return iterables[0].iterator();
    }
    final Iterator<? extends E>[] iters = new Iterator[iterables.length];

    for (int i = 0; i < iters.length; i++) {
      iters[i] = iterables[i].iterator();
    }
    return merge(iters);
  }

  /**
   * Find elements duplicates in the given collection of elements.
   *
   * @param inputValues The list of values in which to search for duplicates
   * @return The values that are duplicated in <code>inputValues</code>.
   */
  public static <T> Set<T> findDuplicates(final Collection<T> inputValues) {
    return inputValues.stream().collect(StreamUtil.toDuplicatesCollector());
  }

  /**
   * Concatenate several iterators into one.
   * <br>
   * This iterator iterates over the sequence of its inner iterators, i.e.
   * it iterates over the first iterator till it's exhausted, then over the
   * second, and so on with respect to the order of provided iterators.
   *
   * @param <E> the elements type of the iterators
   */
  protected static class MergeIterator<E> implements Iterator<E> {

    protected final Iterator<? extends E>[] underlyings;

    /**
     * current is the iterator being drained; last is the one that produced the latest element, -1
     * before any next.
     */
    protected int current;
    protected int last;

    @SafeVarargs
    public MergeIterator(Iterator<? extends E>... underlyings) {
      this.underlyings = underlyings;
      this.current = 0;
      this.last = -1;
    }

    @Override
    public boolean hasNext() {
      // Skips exhausted iterators, advancing current; recursion depth grows with consecutive empty
      // iterators.
      if (current < underlyings.length) {
        if (underlyings[current].hasNext()) {
          return true;

        } else {
          current++;
          return hasNext();
        }

      } else {
        return false;
      }
    }

    @Override
    public E next() {
      if (hasNext()) {
        // Recorded after hasNext so remove targets the iterator that produced the element, even
        // after current moves on.
        last = current;
        return underlyings[current].next();

      } else {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove() {
      // last is never reset, so a second remove is delegated to the underlying iterator, which
      // decides whether to throw.
      if (last < 0) {
        throw new IllegalStateException();
      }
      underlyings[last].remove();
    }
  }

  public static <T> boolean startsWith (List<T> values, List<T> prefixSequence) {
    // The length check guarantees valueIt.next never runs out inside the loop; an empty prefix
    // always matches.
    if (values.size() < prefixSequence.size()) {
      return false;
    }

    final Iterator<T> valueIt = values.iterator();
    for (final T t : prefixSequence) {
      final T actual = valueIt.next();
      if (!Objects.equals(actual, t)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Create a map using a given key extractor to choose a new key for each value.
   * <p>
   * Each value should have a unique key.
   * <p>
   * Same as
   * <pre>{@code
   *   values.stream()
   *     .collect(Collectors.toMap(keyExtractor, Function.identity()))
   * }</pre>
   *
   * @param values       The values to index.
   * @param keyExtractor A function extracting the key from a value.
   * @param <K>          The type of keys.
   * @param <T>          The type of values.
   * @return The indexed values
   */
  public static <K, T> Map<K, T> indexBy(Collection<T> values, Function<T, K> keyExtractor) {
    // Throws IllegalStateException on duplicate keys and NullPointerException if a value is null.
    return values.stream().collect(Collectors.toMap(keyExtractor, Function.identity()));
  }
}
