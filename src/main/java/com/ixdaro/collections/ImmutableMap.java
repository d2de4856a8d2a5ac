/*
 * Declares a persistent map whose put, putAll and remove return new maps, plus conversions to
 * sets, a java.util.Map and Properties. The defaults build on entrySet(), containsKey() and get().
 */
package com.ixdaro.collections;

import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public interface ImmutableMap<K, V> {
  V get(K key);
  ImmutableMap<K, V> put(K key, V value);
  ImmutableMap<K, V> putAll(ImmutableMap<K, V> values);
  ImmutableMap<K, V> remove(K key);
  <ValueT> ImmutableMap<K, ValueT> mapValues(BiFunction<K, V, ValueT> mapper);
  ImmutableSet<Map.Entry<K, V>> entrySet();
  ImmutableSet<K> keys();
  ImmutableSet<V> values();
  int size();
  ImmutableMap<K, V> print(String label);
  Map<K, V> toMap();
  boolean isEmpty();

  default void forEach(BiConsumer<K, V> consumer) {
    entrySet().forEach(e -> consumer.accept(e.getKey(), e.getValue()));
  }

  /**
   * Copies every entry into a Properties, which as a Hashtable throws NullPointerException on a
   * null key or value.
   */
  default Properties toProperties() {
    final Properties p = new Properties();
    forEach(p::put);
    return p;
  }


  default boolean isNotEmpty() {
    return !isEmpty();
  }

  boolean containsKey(K key);

  /**
   * Tests containsKey first, so a key mapped to null returns null rather than the default.
   */
  default V getOrDefault(K key, V defaultValue) {
    if(containsKey(key)) return get(key);
    return defaultValue;
  }
}
