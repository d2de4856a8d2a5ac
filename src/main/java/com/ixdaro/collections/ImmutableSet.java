/*
 * Declares the set counterpart of the immutable list. It narrows the inherited adding and
 * flat-mapping methods so they return sets, and adds conversions to a list, a java.util.Set and a
 * map keyed by the elements.
 */
package com.ixdaro.collections;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public interface ImmutableSet<E> extends ImmutableCollection<E> {
  // adds
  ImmutableSet<E> add(E e);
  ImmutableSet<E> add(E e1, E e2, E ...e);
  ImmutableSet<E> addAll(Collection<? extends E> items);

  <R> ImmutableSet<R> map(Function<E, R> mapper);
  <R> ImmutableSet<R> flatMap(Function<E, Iterable<R>> mapper);
  ImmutableList<E> toList();
  Set<E> toSet();
  ImmutableSet<E> filter(Predicate<E> predicate);
  <V> ImmutableMap<E, V> toMap(Function<E, V> valuesSupplier);

  default ImmutableSet<E> addAll(ImmutableSet<E> set) {
    return addAll(set.toCollection());
  }

  /**
   * Accepts any immutable list or set by reading it through its toCollection().
   */
  default ImmutableSet<E> addAll(ImmutableCollection<E> col) { return addAll(col.toCollection()); }

  default ImmutableSet<E> debug(String prefix) {
    System.out.println(prefix + this);
    return this;
  }

  /**
   * Delegates to the list form, so the order of the joined text follows toList().
   */
  default String join(String separator) {
    return toList().join(separator);
  }

}
