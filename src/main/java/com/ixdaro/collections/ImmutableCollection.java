/*
 * Defines the shared operations of immutable lists and sets. Implementers supply size, iteration,
 * membership and the adding methods. Every default here is built only on iteration, size(),
 * contains(), toArray(E[]) and addAll(Collection). The loop helpers walk items in iterator order,
 * and most of them stop early when their callback says so, while reduce and getFirst always visit
 * every item.
 */
package com.ixdaro.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * Basic parent interface for immutable lists and sets.
 * Modifying operations return new instances.
 */
public interface ImmutableCollection<E> extends Iterable<E> {

  int size();
  ImmutableCollection<E> add(E e);
  ImmutableCollection<E> add(E e1, E e2, E ...e);
  ImmutableCollection<E> addAll(Collection<? extends E> items);
  <R> ImmutableCollection<R> flatMap(Function<E, Iterable<R>> mapper);
  boolean contains(E item);
  Collection<E> toCollection();

  default E first() throws NoSuchElementException {
    return iterator().next();
  }

  default boolean isEmpty() {
    return size() == 0;
  }

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default ImmutableCollection<E> addAll(ImmutableCollection<E> items) {
    return addAll(items.toCollection());
  }

  default ImmutableCollection<E> addAll(E[] items) {
    return addAll(Arrays.asList(items));
  }

  /**
   * Stops at the first item for which the callback returns false; returning true continues the
   * walk.
   */
  default void forEachUntil(Predicate<E> loop) {
    for(E item: this) {
      if(!loop.test(item)) {
        return;
      }
    }
  }

  /**
   * The Integer passed is the zero-based position in iteration order, and a false result ends the
   * loop, so for a, b, c a callback that returns false on b never sees c.
   */
  default void forEach(BiFunction<E, Integer, Boolean> loop) {
    int pos = 0;
    for(E item: this) {
      if(!loop.apply(item, pos++)) {
        return;
      }
    }
  }

  default <R> R reduce(BiFunction<R, E, R> reducer, R initialValue) {
    R acc = initialValue;
    for(E item: this) {
      acc = reducer.apply(acc, item);
    }
    return acc;
  }

  default boolean some(Predicate<E> predicate) {
    for(E item: this) {
      if(predicate.test(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Holds when no item fails the predicate, so an empty collection yields true.
   */
  default boolean every(Predicate<E> predicate) {
    return !some(predicate.negate());
  }

  default Optional<E> find(Predicate<E> predicate) {
    for(E item: this) {
      if(predicate.test(item)) {
        return Optional.of(item);
      }
    }
    return Optional.empty();
  }

  default int findIndex(Predicate<E> predicate) {
    int i = 0;
    for(E item: this) {
      if(predicate.test(item)) return i;
      i++;
    }
    return -1;
  }

  default boolean doesNotContain(E item) {
    return !contains(item);
  }

  E[] toArray(E[] array);
  /**
   * The factory receives size(), so the array it makes is exactly filled by the toArray(E[])
   * overload.
   */
  default E[] toArray(IntFunction<E[]> arrayFactory) {
    return toArray(arrayFactory.apply(size()));
  }


  /**
   * Keeps the first present Optional and passes it on unchanged, so the mapper only runs until it
   * succeeds, although reduce still iterates to the end; with no success the result stays empty.
   */
  default <R> Optional<R> getFirst(Function<E, Optional<R>> optionalResult) {
    return reduce((opt, item) -> {
      if(opt.isPresent()) return opt;
      return optionalResult.apply(item);
    }, Optional.empty());
  }

}
