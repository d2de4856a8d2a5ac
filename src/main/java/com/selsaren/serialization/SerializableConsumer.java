package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * A {@code java.util.function.Consumer} that is also serializable, hence named
 * {@code SerializableConsumer}.
 * 
 *
 * @param <T> the type of the input to the {@linkplain Consumer#accept(Object) operation}.
 *
 * @see java.util.function.Consumer
 */
@FunctionalInterface
public interface SerializableConsumer<T> extends Consumer<T>, Serializable {

}
