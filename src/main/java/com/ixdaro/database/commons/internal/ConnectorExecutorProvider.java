package com.ixdaro.database.commons.internal;

import com.selsaren.pool.impl.PoolFactoryPlugin;
import com.selsaren.util.impl.NamedThreadFactory;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Provides executor for connector requests.
 *
 * <p>
 * Uses a ForkJoinPool for processing tasks, and a cached thread pool
 * ExecutorService for blocking calls.
 *
 *
 */
public class ConnectorExecutorProvider {

	/**
	 * Single shared instance; its pools are created eagerly at class load and never shut down
	 * here, so every connector shares the same threads.
	 */
	public static final ConnectorExecutorProvider INSTANCE = new ConnectorExecutorProvider();

	private static final String DIRECT_QUERY_QUALIFIER = "directquery-";
	private static final String FJP_SUFFIX = "-fjp";
	private static final String EXECUTOR_SUFFIX = "-sql";
	private final ForkJoinPool threadPool;
	private final ExecutorService executorService;

	private ConnectorExecutorProvider() {
		// The pool name ends up as "ixdaro-directquery--fjp", with a double dash, because the
		// qualifier already ends with a dash.
		final String threadPoolName = "ixdaro-" + DIRECT_QUERY_QUALIFIER + FJP_SUFFIX;
		// Passing -1 leaves the pool size to the monitored-pool factory rather than fixing it
		// here.
		this.threadPool = PoolFactoryPlugin
				.getFactory("MONITORED_POOL")
				.create(threadPoolName, -1);
		final String executorName = DIRECT_QUERY_QUALIFIER + EXECUTOR_SUFFIX;
		// Cached pool for blocking calls: threads are created on demand without an upper bound, so
		// long blocking work never starves the fork-join pool.
		this.executorService = Executors.newCachedThreadPool(new NamedThreadFactory(executorName));
	}

	/**
	 * Returns the {@link ForkJoinPool} used to perform asynchronous tasks.
	 *
	 * @return The thread pool.
	 */
	public ForkJoinPool getForkJoinPool() {
		return threadPool;
	}

	/**
	 * Returns the cached executor meant for blocking connector calls, not the fork-join pool.
	 */
	public Executor getExecutor() {
		return this.executorService;
	}

	/**
	 * Submits a new task to be run in the {@link ForkJoinPool}.
	 *
	 * @param task
	 *            The task to run.
	 */
	public void submitTask(ForkJoinTask<?> task) {
		QfsConcurrency.submitInPool(getForkJoinPool(), task);
	}
}
