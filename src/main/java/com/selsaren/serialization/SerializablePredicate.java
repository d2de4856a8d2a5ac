package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * A {@code java.util.function.Predicate} that is also serializable, hence named
 * {@code SerializablePredicate}.
 * 
 *
 * @param <T> the type of the input to the {@linkplain Predicate#test(Object) predicate}.
 * @see java.util.function.Predicate
 */
@FunctionalInterface
public interface SerializablePredicate<T> extends Predicate<T>, Serializable {

}
