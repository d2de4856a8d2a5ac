/*
 * Implements the immutable list over an Object array that is not written after construction. Every
 * adding, mapping, filtering or sorting operation builds a new array or ArrayList and wraps it in
 * a fresh instance. The public of overloads and the stream collector snapshot their input into
 * such an array. Conversions to sets and maps copy the elements into HashSet- or HashMap-backed
 * wrappers, and iteration reads the array directly through the nested Iter.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;

public class ImmutableArrayList<E> implements ImmutableList<E>, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * One shared empty instance is handed out by empty() under any element type through a raw cast;
   * it holds no elements, so no mismatched element can ever be read from it.
   */
  protected static final ImmutableList EMPTY = new ImmutableArrayList<>();
  /**
   * At runtime this is an Object[] made by createArray, not an array of E's class.
   */
  protected final E[] underlying;
  protected final int size;

  protected ImmutableArrayList() {
    underlying = createArray(0);
    size = underlying.length;
  }

  /**
   * Stores the array itself without copying, so it must be an array no other code writes; the
   * methods here only pass arrays they have just created.
   */
  protected ImmutableArrayList(E[] underlying) {
    this.underlying = underlying;
    this.size = underlying.length;
  }

  /**
   * List.toArray fills the freshly created array when the list fits, so later changes to the list
   * do not reach this instance.
   */
  protected ImmutableArrayList(List<E> underlying) {
    this.underlying = underlying.toArray(createArray(underlying.size()));
    this.size = this.underlying.length;
  }

  /**
   * Generic arrays cannot be created directly, so an Object array is cast to E[].
   */
  protected E[] createArray(int size) {
    return (E[]) new Object[size];
  }

  public static <T> ImmutableList<T> empty() {
    return (ImmutableList<T>) EMPTY;
  }

  @SafeVarargs
  public static <T> ImmutableList<T> of(T... items) {
    return new ImmutableArrayList<>(Arrays.asList(items));
  }

  public static <T> ImmutableList<T> of(Collection<? extends T> items) {
    return new ImmutableArrayList<>(new ArrayList<>(items));
  }

  /**
   * The cast only widens the element type for reading; the constructor still copies the elements
   * into its own array.
   */
  public static <T> ImmutableList<T> of(List<? extends T> items) {
    return new ImmutableArrayList<>((List<T>) items);
  }

  @Override
  public Iterator<E> iterator() {
    return new Iter<>(this.underlying);
  }

  @Override
  public ImmutableList<E> add(E item) {
    // Copies into an array one slot longer and puts item in the last slot; for example, size 3
    // gives a new array of 4 with item at index 3.
    E[] newArray = createArray(size() + 1);
    System.arraycopy(underlying, 0, newArray, 0, size());
    newArray[size()] = item;
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public ImmutableList<E> add(E e1, E e2, E... e) {
    // The layout is the old elements, then e1 and e2, then the varargs, so adding x, y, z to [a]
    // gives [a, x, y, z].
    E[] newArray = createArray(size() + 2 + e.length);
    System.arraycopy(underlying, 0, newArray, 0, size());
    newArray[size()] = e1;
    newArray[size() + 1] = e2;
    System.arraycopy(e, 0, newArray, size() + 2, e.length);
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public ImmutableList<E> addAll(Collection<? extends E> ts) {
    // The array is sized from ts.size() before iterating, so the collection's reported size has to
    // match what it iterates.
    E[] newArray = createArray(size() + ts.size());
    System.arraycopy(underlying, 0, newArray, 0, size());

    int writePos = size();
    for (E t : ts) {
      newArray[writePos++] = t;
    }
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  protected E[] clone() {
    E[] result = createArray(size());
    System.arraycopy(underlying, 0, result, 0, size);
    return result;
  }

  @Override
  public E[] toArray(E[] array) {
    // Follows the java.util.Collection convention. A big enough array is filled and, if it is
    // longer, gets null just after the last element. Otherwise a new array of the argument's
    // runtime type is made, so String[0] yields a String[] of exactly size elements.
    if (array.length >= size) {
      System.arraycopy(underlying, 0, array, 0, size);
      if (array.length > size) array[size] = null;
      return array;
    }
    return Arrays.copyOf(underlying, size, (Class<? extends E[]>) array.getClass());
  }

  @Override
  public E get(int index) {
    return this.underlying[index];
  }

  @Override
  public String join(String separator) {
    final StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (E t : underlying) {
      if (!first) sb.append(separator);
      first = false;
      sb.append(t.toString());
    }
    return sb.toString();
  }

  @Override
  public <R> ImmutableList<R> map(Function<E, R> mapper) {
    R[] newArray = (R[]) new Object[size];
    for (int i = 0; i < size; i++) {
      newArray[i] = mapper.apply(underlying[i]);
    }
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public <R> ImmutableList<R> map(BiFunction<E, Integer, R> mapper) {
    int index = 0;
    List<R> newUnderlying = new ArrayList<>(size());
    for (E t : underlying) {
      newUnderlying.add(mapper.apply(t, index++));
    }
    return new ImmutableArrayList<>(newUnderlying);
  }

  @Override
  public <R> ImmutableList<R> flatMap(Function<E, Iterable<R>> mapper) {
    final List<R> newUnderlying = new ArrayList<>();
    for (E t : underlying) {
      final Iterable<R> toAdd = mapper.apply(t);
      for (R r : toAdd) {
        newUnderlying.add(r);
      }
    }
    return new ImmutableArrayList<>(newUnderlying);
  }

  @Override
  public <R> ImmutableSet<R> flatMapSet(Function<E, ImmutableSet<R>> mapper) {
    final HashSet<R> newUnderlying = new HashSet<>();
    for (E t : underlying) {
      final ImmutableSet<R> toAdd = mapper.apply(t);
      newUnderlying.addAll(toAdd.toCollection());
    }
    return ImmutableHashSet.of(newUnderlying);
  }

  @Override
  public ImmutableList<E> filter(Predicate<E> predicate) {
    // An empty list has nothing to drop, so the same instance is returned.
    if (isEmpty()) {
      return this;
    }
    final List<E> newUnderlying = new ArrayList<>();
    for (E t : this) {
      if (predicate.test(t)) {
        newUnderlying.add(t);
      }
    }
    return new ImmutableArrayList<>(newUnderlying);
  }

  @Override
  public List<E> toList() {
    // Wraps a copy, so calling set on the returned fixed-size list leaves this list unchanged.
    return Arrays.asList(clone());
  }

  @Override
  public E last() {
    if (size == 0) throw new NoSuchElementException();
    return underlying[size - 1];
  }

  @Override
  public ImmutableSet<E> toSet() {
    final Set<E> newUnderlying = new HashSet<>();
    for (E t : this) {
      newUnderlying.add(t);
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public <V> ImmutableMap<E, V> toMap(Function<E, V> valuesSupplier) {
    return toMap(k -> k, valuesSupplier);
  }

  @Override
  public <KeyT, V> ImmutableMap<KeyT, V> toMap(
      Function<E, KeyT> keysSupplier, Function<E, V> valuesSupplier) {
    final Map<KeyT, V> newUnderlying = new HashMap<>();
    for (E t : this) {
      // When two elements give equal keys, HashMap.put keeps the value from the later element.
      newUnderlying.put(keysSupplier.apply(t), valuesSupplier.apply(t));
    }
    return new ImmutableHashMap<>(newUnderlying);
  }

  @Override
  public ImmutableList<E> sort(Comparator<E> comparator) {
    // Skips copying when the list is empty. Otherwise it sorts a copy, and Arrays.sort on objects
    // is stable, so equal elements keep their relative order.
    if (isEmpty()) {
      return this;
    }
    final E[] newUnderlying = clone();
    Arrays.sort(newUnderlying, comparator);
    return new ImmutableArrayList<>(newUnderlying);
  }

  /**
   * Gathers stream elements into an ArrayList and converts it to an immutable list at the end.
   * Parallel parts are merged by appending the second list onto the first, and because no
   * characteristics are declared, the finisher always runs.
   */
  public static <T> Collector<T, ArrayList<T>, ImmutableList<T>> collector() {
    return new Collector<T, ArrayList<T>, ImmutableList<T>>() {

      @Override
      public Supplier<ArrayList<T>> supplier() {
        return ArrayList::new;
      }

      @Override
      public BiConsumer<ArrayList<T>, T> accumulator() {
        return ArrayList::add;
      }

      @Override
      public BinaryOperator<ArrayList<T>> combiner() {
        return (a, b) -> {
          a.addAll(b);
          return a;
        };
      }

      @Override
      public Function<ArrayList<T>, ImmutableList<T>> finisher() {
        return ImmutableArrayList::new;
      }

      @Override
      public Set<Characteristics> characteristics() {
        return Collections.emptySet();
      }
    };
  }

  @Override
  public String toString() {
    return Arrays.toString(underlying);
  }

  /**
   * Reads straight from the backing array, which is not modified after construction, so no copy is
   * taken for iteration.
   */
  protected static class Iter<E> implements Iterator<E> {
    protected final E[] array;
    protected int pos;

    public Iter(E[] array) {
      this.array = array;
      this.pos = 0;
    }

    @Override
    public boolean hasNext() {
      return array.length > pos;
    }

    @Override
    public E next() {
      return array[pos++];
    }
  }
}
