package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.Function;

/**
 * A {@code java.util.function.Function} that is also serializable, hence named
 * {@code SerializableFunction}.
 *
 *
 * @param <T> the type of the input to the function
 * @param <R> the type of the result of the function
 *
 * @see java.util.function.Function
 */
@FunctionalInterface
public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {

}
