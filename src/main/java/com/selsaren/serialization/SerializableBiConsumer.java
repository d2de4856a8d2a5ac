package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.BiConsumer;

/**
 * A {@code java.util.function.BiConsumer} that is also serializable, hence named
 * {@code SerializableBiConsumer}.
 * 
 *
 * @param <T> the type of the first argument to the operation
 * @param <U> the type of the second argument to the operation
 *
 * @see java.util.function.BiConsumer
 */
@FunctionalInterface
public interface SerializableBiConsumer<T, U> extends BiConsumer<T, U>, Serializable {

}
