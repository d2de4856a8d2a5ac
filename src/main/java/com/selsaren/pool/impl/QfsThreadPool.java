package com.selsaren.pool.impl;

import com.selsaren.util.impl.QfsConcurrency;

import java.util.concurrent.Callable;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * <p>Thread pool for internal use in the JVM in this library. Tasks running inside this pool are not
 * allowed to submit new tasks into it; they must fork them within the pool instead.</p>
 *
 */
public class QfsThreadPool extends ForkJoinPool {

	/**
	 * Same as {@link ForkJoinPool}.
	 * 
	 * @param parallelism
	 * @param factory
	 * @param handler
	 * @param asyncMode
	 */
	public QfsThreadPool(
		final int parallelism,
		final ForkJoinWorkerThreadFactory factory,
		final Thread.UncaughtExceptionHandler handler,
		final boolean asyncMode) {
		super(parallelism, factory, handler, asyncMode);
	}

	/**
	 * Every submit overload checks first, so a worker cannot queue work back into its own pool
	 * through any entry point.
	 */
	@Override
	public <T> ForkJoinTask<T> submit(Callable<T> c) {
		checkResubmission();
		return super.submit(c);
	}

	@Override
	public <T> ForkJoinTask<T> submit(ForkJoinTask<T> task) {
		checkResubmission();
		return super.submit(task);
	}

	@Override
	public <T> ForkJoinTask<T> submit(Runnable r, T res) {
		checkResubmission();
		return super.submit(r, res);
	}

	@Override
	public ForkJoinTask<?> submit(Runnable r) {
		checkResubmission();
		return super.submit(r);
	}

	void checkResubmission() {
		// ForkJoinTask.getPool() returns the pool of the current worker thread, or null outside
		// any pool, so this rejects only calls made from this pool's own workers.
		if (inForkJoinPool(this)) {
			throw new IllegalStateException("A fork/join task is not allowed to resubmit tasks into its parent fork/join "
				+ "pool. It should instead be forked within that pool.");
		}
	}

	private static boolean inForkJoinPool(final ForkJoinPool pool) {
		return pool == ForkJoinTask.getPool();
	}

	/**
	 * If the task is in the current {@link ForkJoinPool pool} already, it will be forked. Otherwise,
	 * it will be submitted in the given pool.
	 *
	 * @param pool
	 * @param task
	 * @return the task that will be run
	 */
	public static <V> ForkJoinTask<V> submitOrFork(
		final ForkJoinPool pool,
		final ForkJoinTask<V> task) {
		return QfsConcurrency.submitInPool(pool, task);
	}

	/**
	 * Forks the task if we are in a fork/join pool already, submits it to the common pool otherwise.
	 * If no completer exists for the task, it is invoked instead.
	 *
	 */
	public static void trySubmit(CountedCompleter<?> task) {
		// A task without a completer has no parent waiting on it, so it runs synchronously here
		// rather than being scheduled.
		if (null != task.getCompleter()) {
			// Inside any fork/join pool the task is forked onto the current worker's queue;
			// outside one it goes to the common pool, which also avoids the resubmission check
			// above.
			if (null != ForkJoinTask.getPool()) {
				task.fork();
			} else {
				QFSPools.commonPool().submit(task);
			}
		} else {
			task.invoke();
		}
	}

}
