package com.selsaren.util.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ThreadFactory} of daemon threads named <code>ixdaro-name-index</code>.
 */
public class NamedThreadFactory implements ThreadFactory {

	/**
	 * Prefix of the names of the threads.
	 */
	public static final String IXDARO_THREAD_PREFIX = "ixdaro";

	/** The name of the threads */
	protected final String name;

	/** The index of the next thread */
	protected final AtomicInteger index = new AtomicInteger();

	/**
	 * @param name the name of the threads
	 */
	public NamedThreadFactory(final String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		// Indices start at 0 for each factory: a factory named io gives ixdaro-io-0, then
		// ixdaro-io-1.
		final Thread thread = new Thread(runnable, IXDARO_THREAD_PREFIX + "-" + name + "-" + index.getAndIncrement());
		// Daemon threads do not keep the JVM alive once the other threads end.
		thread.setDaemon(true);
		return thread;
	}

}
