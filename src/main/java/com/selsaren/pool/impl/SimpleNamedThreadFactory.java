package com.selsaren.pool.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ThreadFactory} of plain threads named after their factory and numbered from 0, such as
 * {@code ixdaro-scheduler-0}.
 */
public class SimpleNamedThreadFactory implements ThreadFactory {

	/** Base name of the threads */
	protected final String name;

	/** Whether the threads are daemon threads */
	protected final boolean daemon;

	/** Number of the next thread */
	protected final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Constructor
	 * @param name The base name of the threads.
	 * @param daemon {@code true} to create daemon threads, which do not keep the JVM alive.
	 */
	public SimpleNamedThreadFactory(final String name, final boolean daemon) {
		this.name = name;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		// getAndIncrement gives each thread a distinct number even when several threads create
		// them at once, starting at name-0; past Integer.MAX_VALUE the numbers wrap to negative.
		final Thread thread = new Thread(runnable, this.name + "-" + this.threadCount.getAndIncrement());
		// Set here because setDaemon throws once a thread has started; the thread is returned
		// unstarted.
		thread.setDaemon(this.daemon);
		return thread;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[name=" + this.name + "]";
	}
}
