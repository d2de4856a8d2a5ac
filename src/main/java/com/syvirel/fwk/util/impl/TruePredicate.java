package com.syvirel.fwk.util.impl;

import java.util.function.Predicate;

/**
 * A predicate that always returns {@code true}.
 * <br>
 * Same as {@code t -> true}, but declared as a final singleton.
 *
 * @param <T> dummy type parameter
 */
public final class TruePredicate<T> implements Predicate<T> {

  /**
   * Raw type so one stateless instance can serve every element type.
   */
  private static final Predicate INSTANCE = new TruePredicate<>();

  private TruePredicate() {}

  @Override
  public boolean test(T object) {
    return true;
  }

  public static <V> Predicate<V> get() {
    // Unchecked conversion is harmless because test never reads its argument.
    return INSTANCE;
  }

}
