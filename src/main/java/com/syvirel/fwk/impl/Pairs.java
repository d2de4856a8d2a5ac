package com.syvirel.fwk.impl;

import com.syvirel.fwk.IPair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Factory helpers for lists of IPair.
 */
public class Pairs {

  /**
   * Returns an immutable pair list containing one pair of the specified
   * elements.
   *
   * @param left the left element of the pair
   * @param right the right element of the pair
   * @param <U> type of the left elements
   * @param <T> type of the right elements
   * @return list containing a pair of the specified elements
   * @see List#of()
   */
  public static <U, T> List<IPair<U, T>> of(U left, T right) {
    // List.of returns an unmodifiable list.
    return List.of(new Pair<>(left, right));
  }

  /**
   * Returns an immutable pair list containing two pairs of the specified
   * elements.
   *
   * @param left1 the left element of the first pair.
   * @param right1 the right element of the first pair.
   * @param left2 the left element of the second pair.
   * @param right2 the right element of the second pair.
   * @param <U> type of the left elements
   * @param <T> type of the right elements
   * @return list containing two pairs of the specified elements
   * @see List#of()
   */
  public static <U, T> List<IPair<U, T>> of(U left1, T right1, U left2, T right2) {
    // List.of rejects null elements, but each element here is a new Pair, so null left or right
    // values are allowed inside the pairs.
    return List.of(new Pair<>(left1, right1), new Pair<>(left2, right2));
  }

  /**
   * Returns an immutable pair list containing three pairs of the specified
   * elements.
   *
   * @param left1 the left element of the first pair.
   * @param right1 the right element of the first pair.
   * @param left2 the left element of the second pair.
   * @param right2 the right element of the second pair.
   * @param left3 the left element of the third pair.
   * @param right3 the right element of the third pair.
   * @param <U> type of the left elements
   * @param <T> type of the right elements
   * @return list containing three pairs of the specified elements
   * @see List#of()
   */
  public static <U, T> List<IPair<U, T>> of(U left1, T right1, U left2, T right2, U left3, T right3) {
    return List.of(new Pair<>(left1, right1), new Pair<>(left2, right2), new Pair<>(left3, right3));
  }

  /**
   * Returns an immutable pair list containing four pairs of the specified
   * elements.
   *
   * @param left1 the left element of the first pair.
   * @param right1 the right element of the first pair.
   * @param left2 the left element of the second pair.
   * @param right2 the right element of the second pair.
   * @param left3 the left element of the third pair.
   * @param right3 the right element of the third pair.
   * @param left4 the left element of the fourth pair.
   * @param right4 the right element of the fourth pair.
   * @param <U> type of the left elements
   * @param <T> type of the right elements
   * @return list containing four pairs of the specified elements
   * @see List#of()
   */
  public static <U, T> List<IPair<U, T>> of(U left1, T right1, U left2, T right2, U left3, T right3, U left4, T right4) {
    return List.of(new Pair<>(left1, right1), new Pair<>(left2, right2), new Pair<>(left3, right3), new Pair<>(left4, right4));
  }

  /**
   * Returns a pair list containing any number of pairs of element.
   *
   * @param entries the list of pairs of elements
   * @param <U> type of the left elements
   * @param <T> type of the right elements
   * @return list containing pairs of the specified elements
   */
  @SafeVarargs
  public static <U, T> List<IPair<U, T>> ofEntries(Map.Entry<U, T>... entries) {
    // Unlike the fixed-arity methods, the list returned here comes from Collectors.toList, which
    // does not promise immutability.
    return Arrays.stream(entries)
            .map(e -> new Pair<>(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
  }

  /**
   * Returns the first right element associated with the specified left element.
   * @param pairs the list of pairs
   * @param left the left element to find
   * @return the first element associated with the specified left element
   *
   */

  public static <L, U extends L, T> Optional<T> findFirst(List<IPair<U, T>> pairs, L left) {
    // Calls equals on each left element, so a pair with a null left throws NullPointerException.
    // With duplicate lefts, the earliest pair wins.
    return pairs.stream()
            .filter(p -> p.getLeft().equals(left))
            .map(IPair::getRight)
            .findFirst();
  }
  
}
