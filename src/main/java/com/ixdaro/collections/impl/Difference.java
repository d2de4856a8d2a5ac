/*
 * Compares two collections and records which elements appeared and which disappeared, holding both
 * as immutable lists.
 */
package com.ixdaro.collections.impl;

import com.ixdaro.collections.ImmutableCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Difference<T> {

  public final ImmutableCollection<T> added;
  public final ImmutableCollection<T> removed;

  public Difference(ImmutableCollection<T> added, ImmutableCollection<T> removed) {
    this.added = added;
    this.removed = removed;
  }

  public boolean isEmpty() {
    return added.isEmpty() && removed.isEmpty();
  }

  /**
   * Works on a HashSet built from before. Each element of after that removes a match is shared,
   * and each one that finds no match counts as added. Whatever is left in the set was removed. For
   * before [a, b, c] and after [b, d], b is matched, d is added, and a and c are removed. A
   * repeated element in after whose match is already used is added again. The order of removed
   * follows HashSet iteration.
   */
  public static <T> Difference<T> compute(Collection<T> before, Collection<T> after) {
    final List<T> added = new ArrayList<>();
    final List<T> removed = new ArrayList<>();
    Set<T> existing = new HashSet<>(before);

    for(T brought: after) {
      if(!existing.remove(brought)) {
        added.add(brought);
      }
    }

    for(T remaining: existing) {
      removed.add(remaining);
    }

    return new Difference<>(ImmutableArrayList.of(added), ImmutableArrayList.of(removed));
  }

}
