/*
 * Adds positional access, element-wise mapping, filtering, sorting and conversions to sets and
 * maps to the collection contract, and each of these returns a new list instead of changing the
 * receiver. Membership and index lookup are defaults that scan in order. toCollection hands back
 * toList(), which the inherited addAll overloads read from.
 */
package com.ixdaro.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public interface ImmutableList<E> extends ImmutableCollection<E> {
  // gets
  E get(int index) throws IndexOutOfBoundsException;

  // adds
  ImmutableList<E> add(E e);
  ImmutableList<E> add(E e1, E e2, E ...e);
  ImmutableList<E> addAll(Collection<? extends E> items);
  List<E> toList();

  <R> ImmutableList<R> map(Function<E, R> mapper);
  <R> ImmutableList<R> map(BiFunction<E, Integer, R> mapper);
  <R> ImmutableList<R> flatMap(Function<E, Iterable<R>> mapper);
  <R> ImmutableSet<R> flatMapSet(Function<E, ImmutableSet<R>> mapper);
  ImmutableList<E> filter(Predicate<E> mapper);

  String join(String separator);
  ImmutableSet<E> toSet();
  <KeyT, V> ImmutableMap<KeyT, V> toMap(Function<E, KeyT> keysSupplier, Function<E, V> valuesSupplier);
  default <V> ImmutableMap<E, V> toMap(Function<E, V> valuesSupplier) {
    return toMap(Function.identity(), valuesSupplier);
  }

  E last() throws NoSuchElementException;
  ImmutableList<E> sort(Comparator<E> comparator);

  default ImmutableList<E> addAll(ImmutableList<E> items) {
    return addAll(items.toCollection());
  }

  default ImmutableList<E> addAll(E[] items) {
    return addAll(Arrays.asList(items));
  }

  default Collection<E> toCollection() {
    return toList();
  }

  default <R> ImmutableList<R> filterByClass(Class<R> clazz) {
    // Keeps elements whose runtime class is clazz or a subtype, then casts the result; the
    // unchecked cast relies on the filter having kept only such elements.
    return (ImmutableList<R>) filter(o -> clazz.isAssignableFrom(o.getClass()));
  }


  /**
   * A null argument switches to an isNull test because equals cannot be called on null; otherwise
   * the first element equal to toFind wins, and -1 means none matched.
   */
  default int indexOf(E toFind) {
    if (toFind == null) {
      return indexOf(Objects::isNull);
    }
    return indexOf(toFind::equals);
  }

  default  int indexOf(Predicate<E> predicate) {
    int i = 0;
    for(E e: this) {
      if(predicate.test(e)) return i;
      i++;
    }
    return -1;
  }

  /**
   * Linear scan through indexOf, so null elements can be found too.
   */
  default boolean contains(E toFind) {
    return indexOf(toFind) != -1;
  }

  /**
   * Prints the prefix followed by toString() and returns the same list, so it can sit inside a
   * call chain.
   */
  default ImmutableList<E> debug(String prefix) {
    System.out.println(prefix + this);
    return this;
  }
}
