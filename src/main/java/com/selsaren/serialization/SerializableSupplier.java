package com.selsaren.serialization;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * A {@code java.util.function.Supplier} that is also serializable, hence named
 * {@code SerializableSupplier}.
 * 
 *
 * @param <T> the type of results supplied by this supplier
 *
 * @see java.util.function.Supplier
 */
@FunctionalInterface
public interface SerializableSupplier<T> extends Supplier<T>, Serializable {

}
