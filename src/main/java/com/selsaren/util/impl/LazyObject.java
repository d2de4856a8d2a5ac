package com.selsaren.util.impl;

import java.util.function.Supplier;

/**
 * An object created on its first read, once, by a factory.
 *
 * @param <T> the type of the object
 */
public class LazyObject<T> implements Supplier<T> {

	/** The factory, dropped once the object is created */
	protected Supplier<? extends T> factory;

	/** The lock held while creating the object */
	protected final Object lock;

	/** Whether the object is created */
	protected volatile boolean created;

	/** The object */
	protected T value;

	/**
	 * @param factory the factory of the object
	 * @param lock the lock held while creating the object, this lazy object if <code>null</code>
	 */
	public LazyObject(final Supplier<? extends T> factory, final Object lock) {
		this.factory = factory;
		this.lock = lock == null ? this : lock;
	}

	@Override
	public T get() {
		// Double-checked: once created reads true, the lock is skipped.
		if (!created) {
			synchronized (lock) {
				if (!created) {
					// If the factory throws, created stays false and the next read runs the
					// factory again.
					value = factory.get();
					factory = null;
					// Set last: its volatile write publishes value to threads that read created as
					// true without taking the lock.
					created = true;
				}
			}
		}
		return value;
	}

	@Override
	public String toString() {
		return created ? "LazyObject[" + value + "]" : "LazyObject[not created]";
	}

}
