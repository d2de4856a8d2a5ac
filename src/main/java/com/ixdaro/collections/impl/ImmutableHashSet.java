/*
 * Holds a set that no method changes after construction, backed by a HashSet. Each update method
 * (add, addAll, map, flatMap, filter) copies the elements into a new HashSet, changes that copy
 * and wraps it in a new instance, so earlier instances keep their contents. The constructor wraps
 * its argument without copying, while of copies the caller's collection. Read methods delegate to
 * the wrapped set, handing out read-only views where a collection is returned.
 */
package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Hash-set-backed set. The wrapped set must not change after construction; every update copies it
 * first.
 */
public class ImmutableHashSet<E> implements ImmutableSet<E>, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * One instance shared by every element type; empty() returns it through an unchecked cast, and
   * it holds no element of any type.
   */
  protected static final ImmutableHashSet EMPTY = new ImmutableHashSet<>(Collections.emptySet());

  protected final Set<E> underlying;

  /**
   * Uses the given set without copying; callers must not keep writing to it.
   */
  protected ImmutableHashSet(Set<E> underlying) {
    this.underlying = underlying;
  }

  public static <T> ImmutableSet<T> empty() {
    return (ImmutableSet<T>) EMPTY;
  }

  public static <T> ImmutableSet<T> of(Collection<? extends T> items) {
    // Copies so later changes to the caller's collection are not seen.
    return new ImmutableHashSet<>(new HashSet<>(items));
  }

  @Override
  public Iterator<E> iterator() {
    // With the unmodifiable wrapper, the iterator's remove throws UnsupportedOperationException,
    // so the wrapped set cannot be changed this way.
    return Collections.unmodifiableSet(underlying).iterator();
  }

  @Override
  public int size() {
    return underlying.size();
  }

  @Override
  public boolean contains(E item) {
    return underlying.contains(item);
  }

  @Override
  public ImmutableSet<E> add(E e) {
    // Adding an element already present still builds a new instance with equal contents.
    final Set<E> newUnderlying = new HashSet<>(underlying);
    newUnderlying.add(e);
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public ImmutableSet<E> add(E e1, E e2, E... e) {
    final Set<E> newUnderlying = new HashSet<>(underlying);
    newUnderlying.add(e1);
    newUnderlying.add(e2);
    // When no varargs are given, the array is empty and only e1 and e2 are added.
    newUnderlying.addAll(Arrays.asList(e));
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public ImmutableSet<E> addAll(Collection<? extends E> items) {
    final Set<E> newUnderlying = new HashSet<>(underlying);
    newUnderlying.addAll(items);
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public <R> ImmutableSet<R> map(Function<E, R> mapper) {
    // Equal mapped results merge, so the result can be smaller than this set: mapping {1, 2, 3} by
    // x % 2 gives {0, 1}, of size 2.
    final Set<R> newUnderlying = new HashSet<>();
    for (E t : underlying) {
      newUnderlying.add(mapper.apply(t));
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public <R> ImmutableSet<R> flatMap(Function<E, Iterable<R>> mapper) {
    final Set<R> newUnderlying = new HashSet<>();
    for (E t : underlying) {
      for (R r : mapper.apply(t)) {
        newUnderlying.add(r);
      }
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public ImmutableSet<E> filter(Predicate<E> predicate) {
    final Set<E> newUnderlying = new HashSet<>();
    for (E t : underlying) {
      if (predicate.test(t)) {
        newUnderlying.add(t);
      }
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public ImmutableList<E> toList() {
    // Iteration order of the hash set, not insertion order.
    return new ImmutableArrayList<>(new ArrayList<>(underlying));
  }

  @Override
  public Set<E> toSet() {
    // Read-only view, not a copy.
    return Collections.unmodifiableSet(underlying);
  }

  @Override
  public Collection<E> toCollection() {
    return Collections.unmodifiableSet(underlying);
  }

  @Override
  public <V> ImmutableMap<E, V> toMap(Function<E, V> valuesSupplier) {
    final Map<E, V> newUnderlying = new HashMap<>();
    for (E t : underlying) {
      // The function is applied once per element, and each element becomes a key.
      newUnderlying.put(t, valuesSupplier.apply(t));
    }
    return new ImmutableHashMap<>(newUnderlying);
  }

  @Override
  public E[] toArray(E[] array) {
    // Follows Set.toArray(T[]): fills the given array if it is large enough, otherwise returns a
    // new array of its runtime type.
    return underlying.toArray(array);
  }

  @Override
  public String toString() {
    return "Imm" + underlying.toString();
  }
}
