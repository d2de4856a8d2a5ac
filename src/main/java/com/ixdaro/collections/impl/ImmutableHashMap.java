/*
 * Implements the immutable map over a HashMap that is not changed after the instance is built.
 * put, putAll, remove and mapValues each copy the entries into a new HashMap, modify that copy and
 * wrap it. Reads go straight to the backing map, while keys, entries and values are handed out as
 * immutable sets. A shared instance backed by Collections.emptyMap serves as the empty map.
 */
package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.ImmutableSet;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ImmutableHashMap<K, V> implements ImmutableMap<K, V>, Serializable {
  private static final long serialVersionUID = 1L;

  protected final Map<K, V> underlying;

  /**
   * Handed out by empty() under any key and value types through a raw cast; it holds no entries,
   * so no mismatched value can be read from it.
   */
  protected static final ImmutableHashMap EMPTY = new ImmutableHashMap<>();

  protected ImmutableHashMap() {
    underlying = Collections.emptyMap();
  }

  /**
   * Keeps the given map without copying; the methods here only pass maps they have just created,
   * while of() copies caller input first.
   */
  protected ImmutableHashMap(Map<K, V> underlying) {
    this.underlying = underlying;
  }

  public static <K, V> ImmutableMap<K, V> empty() {
    return (ImmutableMap<K, V>) EMPTY;
  }

  public static <K, V> ImmutableMap<K, V> of(Map<K, V> map) {
    final HashMap<K, V> immutableUnderlying = new HashMap<>(map);
    return new ImmutableHashMap<>(immutableUnderlying);
  }

  @Override
  public ImmutableMap<K, V> put(K key, V value) {
    Map<K, V> clonedUnderlying = new HashMap<>(underlying);
    clonedUnderlying.put(key, value);

    return new ImmutableHashMap<>(clonedUnderlying);
  }

  @Override
  public ImmutableMap<K, V> putAll(ImmutableMap<K, V> values) {
    Map<K, V> clonedUnderlying = new HashMap<>(underlying);
    // Entries from values overwrite equal keys already present, so {a=1} combined with {a=2, b=3}
    // gives {a=2, b=3}.
    values.forEach(clonedUnderlying::put);
    return new ImmutableHashMap<>(clonedUnderlying);
  }

  @Override
  public ImmutableMap<K, V> remove(K key) {
    Map<K, V> clonedUnderlying = new HashMap<>(underlying);
    clonedUnderlying.remove(key);

    return new ImmutableHashMap<>(clonedUnderlying);
  }

  @Override
  public V get(K key) {
    return underlying.get(key);
  }

  @Override
  public ImmutableSet<Map.Entry<K, V>> entrySet() {
    return ImmutableHashSet.of(underlying.entrySet());
  }

  @Override
  public ImmutableSet<K> keys() {
    return ImmutableHashSet.of(underlying.keySet());
  }

  @Override
  public ImmutableSet<V> values() {
    // Starts from the empty set and adds the map's values collection to build the result.
    return ImmutableHashSet.<V>empty().addAll(underlying.values());
  }

  @Override
  public <ValueT> ImmutableMap<K, ValueT> mapValues(BiFunction<K, V, ValueT> mapper) {
    final Map<K, ValueT> newUnderlying = new HashMap<>();
    for (Map.Entry<K, V> e : underlying.entrySet()) {
      newUnderlying.put(e.getKey(), mapper.apply(e.getKey(), e.getValue()));
    }
    return new ImmutableHashMap<>(newUnderlying);
  }

  @Override
  public int size() {
    return underlying.size();
  }

  @Override
  public boolean isEmpty() {
    return underlying.isEmpty();
  }

  @Override
  public String toString() {
    return "Imm" + underlying.toString();
  }

  @Override
  public ImmutableMap<K, V> print(String label) {
    System.out.println(label + " " + this);
    return this;
  }

  @Override
  public Map<K, V> toMap() {
    // Returns a read-only view over the backing map, so any attempt to modify it throws
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(underlying);
  }

  @Override
  public boolean containsKey(K key) {
    return underlying.containsKey(key);
  }

}
