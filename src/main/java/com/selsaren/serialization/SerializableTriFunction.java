package com.selsaren.serialization;

import com.ixdaro.util.function.TriFunction;

import java.io.Serializable;

/**
 * A {@link TriFunction} that is also serializable, hence named {@code SerializableTriFunction}.
 * 
 *
 * @param <T> the type of the first argument to the function
 * @param <U> the type of the second argument to the function
 * @param <V> the type of the third argument to the function
 * @param <R> the type of the result of the function
 *
 * @see TriFunction
 */
@FunctionalInterface
public interface SerializableTriFunction<T, U, V, R> extends TriFunction<T, U, V, R>, Serializable {

}
