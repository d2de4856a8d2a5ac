package com.ixdaro.tech.concurrency.internal;

import java.util.function.Supplier;

/**
 * Holds an object built on first access only.
 *
 * @param <T> the type of the initialized object
 */
public interface ILazyInitializer<T> extends Supplier<T> {

	/**
	 * Returns the object, building it on the first call.
	 *
	 * @return the initialized object
	 */
	@Override
	T get();

	/**
	 * Returns whether the object has been built.
	 *
	 * @return {@code true} once the object is built
	 */
	boolean isInitialized();
}
