package com.selsaren.pool.impl;

import java.util.StringJoiner;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates thread for the fork-join pool.
 * @see PoolUtil#namedExecutorService(String, int)
 *
 */
public class NamedWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

	/** Base name */
	protected final String name;
	/** Uid generator for the threads for a pool */
	protected final AtomicLong threadCount;

	/**
	 * Constructor
	 * @param name The base name for the pool.
	 */
	public NamedWorkerThreadFactory(String name) {
		this.name = name;
		this.threadCount = new AtomicLong();
	}

	@Override
	public ForkJoinWorkerThread newThread(final ForkJoinPool pool) {
		final String name = new StringJoiner("-")
			.add(this.name)
			.add(PoolUtil.POOL_ALIAS)
			.add(PoolUtil.WORKER_ALIAS)
			.add(String.valueOf(this.threadCount.getAndIncrement()))
			.toString();
		return new NamedThread(pool, name);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[name=" + this.name + "]";
	}
}
