/*
 * Offers typed factories that return the shared empty instances of the array list, hash map and
 * hash set implementations.
 */
package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableCollection;
import com.ixdaro.collections.ImmutableList;
import com.ixdaro.collections.ImmutableMap;
import com.ixdaro.collections.ImmutableSet;

public class Empty {

  /**
   * The general collection form is backed by the empty list.
   */
  public static <E> ImmutableCollection<E> collection() {
    return ImmutableArrayList.empty();
  }

  public static <E> ImmutableList<E> list() {
    return ImmutableArrayList.empty();
  }

  public static <K, V> ImmutableMap<K, V> map() {
    return ImmutableHashMap.empty();
  }

  public static <E> ImmutableSet<E> set() {
    return ImmutableHashSet.empty();
  }
}
