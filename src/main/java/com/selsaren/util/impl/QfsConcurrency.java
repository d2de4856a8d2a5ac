package com.selsaren.util.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompletableExecutionStage;
import com.selsaren.concurrent.impl.FutureValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for concurrency.
 *
 */
public final class QfsConcurrency {

	/**
	 * Prefix of the names of the threads.
	 */
	@Deprecated(forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use constant in NamedThreadFactory")
	public static final String IXDARO_THREAD_PREFIX = "ixdaro";

	private static final Logger logger = Logger.getLogger(QfsConcurrency.class.getName());

	private QfsConcurrency() {}

	/**
	 * Variant of {@link ForkJoinTask#invokeAll(ForkJoinTask, ForkJoinTask)} that wait for all tasks
	 * to complete before throwing an exception.
	 *
	 * @param t1 the first task
	 * @param t2 the second task
	 */
	public static void safeInvokeAll(ForkJoinTask<?> t1, ForkJoinTask<?> t2) {
		// Forking t2 before running t1 inline lets both run in parallel; the caller thread does
		// t1's work rather than sitting idle.
		t2.fork();
		t1.quietlyInvoke();
		if (t1.isCompletedAbnormally()) {
			final Throwable ex = t1.getException();
			// t2 is always joined, even when t1 failed, so no task is still running when this
			// method throws.
			t2.quietlyJoin();
			// The identity check is needed because Throwable.addSuppressed rejects adding an
			// exception to itself, which happens when both tasks share one failure.
			if (t2.isCompletedAbnormally() && t2.getException() != ex) {
				ex.addSuppressed(t2.getException());
			}
			UnsafeUtil.throwException(ex);
		}
		t2.quietlyJoin();
		if (t2.isCompletedAbnormally()) {
			UnsafeUtil.throwException(t2.getException());
		}
	}

	/**
	 * Variant of {@link ForkJoinTask#invokeAll(ForkJoinTask[])} that wait for all tasks to
	 * complete before throwing an exception.
	 *
	 * @param tasks array of tasks
	 * @throws NullPointerException if any task is null
	 */
	public static void safeInvokeAll(ForkJoinTask<?>... tasks) throws NullPointerException {
		// Only the first failure is thrown; later distinct failures are attached to it as
		// suppressed exceptions.
		Throwable ex = null;
		final int last = tasks.length - 1;

		// Tasks are forked from the last index down, so index 1 is forked last and sits on top of
		// this worker's deque, while idle workers steal from the other end, starting with the last
		// task. Index 0 is never forked and runs on the calling thread.
		for (int i = last; i >= 0; --i) {
			final ForkJoinTask<?> t = tasks[i];

			if (t == null) {
				if (ex == null) {
					// A null task does not stop the others: it is recorded as a
					// NullPointerException, and every non-null task is still run and joined before
					// anything is thrown.
					ex = new NullPointerException();
				}
			} else if (i != 0) {
				t.fork();
			} else {
				t.quietlyInvoke();
				if (t.isCompletedAbnormally()) {
					final Throwable e = t.getException();
					if (ex == null) {
						ex = e;
					} else if (ex != e) {
						ex.addSuppressed(e);
					}
				}
			}
		}

		// Joining starts at 1 because index 0 already completed inline through quietlyInvoke.
		for (int i = 1; i <= last; ++i) {
			final ForkJoinTask<?> t = tasks[i];
			if (t != null) {
				t.quietlyJoin();
				if (t.isCompletedAbnormally()) {
					final Throwable e = t.getException();
					if (ex == null) {
						ex = e;
					} else if (ex != e) {
						ex.addSuppressed(e);
					}
				}
			}
		}

		if (ex != null) {
			UnsafeUtil.throwException(ex);
		}

	}

	/**
	 * @param tasks collection of tasks
	 * @return the collection of tasks
	 * @throws NullPointerException if any task is null
	 * @see ForkJoinTask#invokeAll(Collection)
	 */
	public static <T extends ForkJoinTask<?>> Collection<T> safeInvokeAll(Collection<T> tasks)
			throws NullPointerException {
		// The indexed path is used only for RandomAccess lists, where get(i) is cheap; any other
		// collection is copied to an array and handled by the array overload.
		if (tasks instanceof RandomAccess && tasks instanceof List<? extends ForkJoinTask<?>> ts) {
			Throwable ex = null;
			final int last = ts.size() - 1;

			for (int i = last; i >= 0; --i) {
				final ForkJoinTask<?> t = ts.get(i);

				if (t == null) {
					if (ex == null) {
						ex = new NullPointerException();
					}
				} else if (i != 0) {
					t.fork();
				} else {
					t.quietlyInvoke();
					if (t.isCompletedAbnormally()) {
						final Throwable e = t.getException();
						if (ex == null) {
							ex = e;
						} else if (ex != e) {
							ex.addSuppressed(e);
						}
					}
				}
			}

			for (int i = 1; i <= last; ++i) {
				final ForkJoinTask<?> t = ts.get(i);
				if (t != null) {
					t.quietlyJoin();
					if (t.isCompletedAbnormally()) {
						final Throwable e = t.getException();
						if (ex == null) {
							ex = e;
						} else if (ex != e) {
							ex.addSuppressed(e);
						}
					}
				}
			}
			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
			// The same collection is returned, so callers can read each task's result after the
			// call.
			return tasks;
		}
		safeInvokeAll(tasks.toArray(new ForkJoinTask[0]));
		return tasks;
	}

	/**
	 * Variant of {@link ForkJoinPool#invokeAll(Collection)} that wait for all tasks to complete before
	 * throwing an exception.
	 *
	 * @param pool executor we use to execute the tasks (if needed)
	 * @param tasks the collection of tasks to invoke
	 * @see ForkJoinPool#invokeAll(Collection)
	 * @see #safeInvokeAll(ForkJoinTask...)
	 * @see #safeInvokeAll(Collection)
	 */
	public static void safeInvokeAll(ForkJoinPool pool, Collection<? extends ForkJoinTask<?>> tasks) {
		if (tasks != null) {
			if (tasks instanceof RandomAccess && tasks instanceof List) {
				// Inside a fork-join worker, the tasks are forked into the current pool, and the
				// given pool is ignored.
				if (ForkJoinTask.inForkJoinPool()) {
					// If we are already in a fork join pool, we can reuse other tasks.
					safeInvokeAll(tasks);
				} else {
					// Outside a fork join pool, we have to submit the tasks.
					@SuppressWarnings("unchecked")
					final List<? extends ForkJoinTask<?>> ts = (List<? extends ForkJoinTask<?>>) tasks;
					Throwable ex = null;

					for (final ForkJoinTask<?> t : ts) {
						if (t == null) {
							if (ex == null) {
								ex = new NullPointerException();
							}
						} else {
							// Outside a pool, every task is submitted before any join, so all run
							// in parallel while this thread waits.
							pool.submit(t);
						}
					}

					for (final ForkJoinTask<?> t : ts) {
						t.quietlyJoin();
						if (t.isCompletedAbnormally()) {
							final Throwable e = t.getException();
							if (ex == null) {
								ex = e;
							} else if (ex != e) {
								ex.addSuppressed(e);
							}
						}
					}

					if (ex != null) {
						UnsafeUtil.throwException(ex);
					}
				}
			} else {
				// Non-list collections are copied to an array and go through the array overload
				// with the same pool.
				safeInvokeAll(pool, tasks.toArray(new ForkJoinTask[0]));
			}
		}
	}

	/**
	 * Variant of {@link ForkJoinPool#invokeAll(ForkJoinTask[])} that wait for all tasks to complete
	 * before throwing an exception.
	 *
	 * @param pool executor we use to execute the tasks (if needed)
	 * @param tasks the array of tasks to invoke
	 * @see ForkJoinPool#invokeAll(ForkJoinTask[])
	 * @see #safeInvokeAll(ForkJoinTask...)
	 * @see #safeInvokeAll(Collection)
	 */
	public static void safeInvokeAll(ForkJoinPool pool, ForkJoinTask<?>... tasks) {
		if (tasks != null) {
			if (ForkJoinTask.inForkJoinPool()) {
				// If we are already in a fork join pool, we can reuse the query tasks.
				safeInvokeAll(tasks);
			} else {
				// Outside a fork join pool, we have to submit the tasks.
				Throwable ex = null;

				for (final ForkJoinTask<?> t : tasks) {
					if (t == null) {
						if (ex == null) {
							ex = new NullPointerException();
						}
					} else {
						pool.submit(t);
					}
				}

				for (final ForkJoinTask<?> t : tasks) {
					t.quietlyJoin();
					if (t.isCompletedAbnormally()) {
						final Throwable e = t.getException();
						if (ex == null) {
							ex = e;
						} else if (ex != e) {
							ex.addSuppressed(e);
						}
					}
				}

				if (ex != null) {
					UnsafeUtil.throwException(ex);
				}
			}
		}
	}

	/**
	 * Fork all the tasks, throws an exception if one of the task is null. As the tasks are forked and
	 * not joined the method is not waiting for tasks to complete.
	 *
	 * @param tasks List of task to fork.
	 * @throws NullPointerException if one of the task is null.
	 */
	public static void forkAll(final List<? extends ForkJoinTask<?>> tasks)
			throws NullPointerException {
		if (tasks != null) {
			Throwable ex = null;
			// Forking continues past a null task, so non-null tasks are already running when the
			// NullPointerException is thrown.
			for (final ForkJoinTask<?> t : tasks) {
				if (t == null) {
					if (ex == null) {
						ex = new NullPointerException();
					}
				} else {
					t.fork();
				}
			}

			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
		}
	}

	/**
	 * Submits all the tasks and returns the corresponding futures.
	 *
	 * @param pool Pool used to process the tasks.
	 * @param tasks List of task to submit.
	 * @return The list of {@link java.util.concurrent.Future} associated to the tasks.
	 * @throws NullPointerException if one of the task is null.
	 */
	public static List<ForkJoinTask<?>> submitAll(
			final ForkJoinPool pool,
			final List<Runnable> tasks
	) throws NullPointerException {
		if (tasks != null) {
			// A null task is skipped, so the result can hold fewer futures than tasks, but a
			// NullPointerException is thrown after submission anyway. A null list gives an empty
			// list.
			final List<ForkJoinTask<?>> submittedTasks = new ArrayList<>(tasks.size());
			Throwable ex = null;
			for (final Runnable t : tasks) {
				if (t == null) {
					if (ex == null) {
						ex = new NullPointerException();
					}
				} else {
					submittedTasks.add(pool.submit(t));
				}
			}

			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}

			return submittedTasks;
		}

		return Collections.emptyList();
	}

	/**
	 * Forks all the non-null tasks but the first one, which is computed by the current thread.
	 *
	 * @see ForkJoinTask#invokeAll(ForkJoinTask[])
	 * @param tasks the tasks to invoke
	 */
	public static void smartForkAll(final CountedCompleter<?>[] tasks)
			throws NullPointerException {
		if (tasks != null && tasks.length > 0) {
			CountedCompleter<?> firstTask = null;

			// The first non-null task is kept back and run on this thread; every later non-null
			// task is forked.
			for (final CountedCompleter<?> task : tasks) {
				if (task != null) {
					if (firstTask == null) {
						firstTask = task;
					} else {
						task.fork();
					}
				}
			}
			if (firstTask != null) {
				// compute is called directly, not invoke, so the task finishes through its own
				// tryComplete chain and this call does not wait for the forked siblings.
				firstTask.compute();
			}
		}
	}

	/**
	 * Forks all the non-null tasks but the first one, which is computed by the current thread.
	 *
	 * @see ForkJoinTask#invokeAll(Collection)
	 * @param tasks the tasks to invoke
	 * @throws NullPointerException if the tasks are null
	 */
	public static void smartForkAll(final Iterable<? extends CountedCompleter<?>> tasks)
			throws NullPointerException {
		// A null iterable fails with a NullPointerException when the loop starts, before anything
		// is forked.
		CountedCompleter<?> firstTask = null;

		for (final CountedCompleter<?> task : tasks) {
			if (task != null) {
				if (firstTask == null) {
					firstTask = task;
				} else {
					task.fork();
				}
			}
		}
		if (firstTask != null) {
			firstTask.compute();
		}
	}

	/**
	 * Executes the blocker that might block the thread, to inform the thread pool that another thread
	 * might need be started to maintain the parallelism.
	 *
	 * @param managedBlocker Managed blocker to execute.
	 */
	public static void managedBlock(final ForkJoinPool.ManagedBlocker managedBlocker) {
		try {
			ForkJoinPool.managedBlock(managedBlocker);
		} catch (final InterruptedException e) {
			// Restore the interrupted status
			if (!Thread.currentThread().isInterrupted()) {
				Thread.currentThread().interrupt();
			}
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * When we will try to lock we will first try to lock with the method {@link Lock#tryLock()}, if it
	 * succeeds then the lock is acquired, otherwise we wait in the implementation of
	 * {@link ForkJoinPool.ManagedBlocker#block()}. During
	 * this time the thread pool will know, that we might be blocked waiting for the lock.
	 *
	 * @see ForkJoinPool#managedBlock(ForkJoinPool.ManagedBlocker)
	 *
	 * @param lock The lock to acquire.
	 */
	public static void lockCompensating(final Lock lock) {
		QfsConcurrency.managedBlock(new ForkJoinPool.ManagedBlocker() {

			@Override
			public boolean block() {
				lock.lock();
				// Returning true tells the pool that no further blocking is needed once lock
				// returns.
				return true;
			}

			@Override
			public boolean isReleasable() {
				// isReleasable is checked first: if tryLock succeeds, the lock is already held and
				// block is never called, so the pool adds no compensating thread.
				return lock.tryLock();
			}
		});
	}

	public static void joinAll(List<? extends ForkJoinTask<?>> tasks) {
		joinAll(false, tasks);
	}

	private static void joinAll(boolean safe, List<? extends ForkJoinTask<?>> tasks) {
		if (tasks != null) {
			Throwable ex = null;
			// Tasks are joined from last to first, the reverse of forking order, so the most
			// recently forked task is joined first.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				final ForkJoinTask<?> t = tasks.get(i);
				if (t != null) {
					// In safe mode, keep joining after a failure; otherwise cancel the remaining tasks
					if (safe || ex == null) {
						t.quietlyJoin();
						if (t.isCompletedAbnormally()) {
							final Throwable e = t.getException();
							if (ex == null) {
								ex = e;
							} else if (ex != e) {
								ex.addSuppressed(e);
							}
						}
					} else {
						// Without safe mode, once one task has failed, the tasks not yet joined
						// are cancelled rather than awaited. The argument is false because
						// ForkJoinTask ignores the interrupt flag.
						t.cancel(false);
					}
				}
			}

			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
		}

	}

	/**
	 * Variant of {@link #joinAll(List)}, which does't stop tasks on error. This ensures that the pool is
	 * left in a clean state.
	 *
	 * @see #joinAll(List)
	 * @param tasks The tasks to join.
	 */
	public static void safeJoinAll(final List<? extends ForkJoinTask<?>> tasks) {
		joinAll(true, tasks);
	}

	/**
	 * Stops the executor within the time.
	 *
	 * @param pool The executor to stop.
	 * @param time The amount of time to wait before forcing the thread pool to stop.
	 * @param unit Time unit.
	 * @return True if the thread pool stopped, false otherwise.
	 */
	public static boolean stopExecutor(
			final ExecutorService pool,
			final long time,
			final TimeUnit unit
	) {
		return stopExecutors(time, unit, pool);
	}

	/**
	 * Stops the executors within the time.
	 *
	 * @param time The amount of time to wait before forcing the thread pools to stop.
	 * @param unit Time unit.
	 * @param pools The executors to stop.
	 * @return True if all the thread pools stopped, false otherwise.
	 */
	public static boolean stopExecutors(
			final long time,
			final TimeUnit unit,
			ExecutorService... pools
	) {
		// All pools are shut down before any wait, so they drain at the same time rather than one
		// after another.
		for (final ExecutorService pool : pools) {
			pool.shutdown();
		}
		final boolean[] successes = new boolean[pools.length];
		Arrays.fill(successes, false);
		try {
			int index = 0;
			// All pools share one time budget. For example, with 10 s, if the first pool takes 7
			// s, the next gets 3 s. Once the budget is used up, the remaining pools are only
			// checked with isTerminated.
			long timeToStop = unit.toNanos(time);
			for (final ExecutorService pool : pools) {
				final boolean success;
				if (timeToStop > 0) {
					long start = System.nanoTime();
					success = pool.awaitTermination(timeToStop, TimeUnit.NANOSECONDS);
					timeToStop -= System.nanoTime() - start;
				} else {
					success = pool.isTerminated();
				}
				successes[index] = success;
				index++;
			}
			for (final boolean success : successes) {
				if (!success) {
					return false;
				}
			}
			return true;
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException("Interrupted while shutdown pools", e);
		} finally {
			// Force the shutdown of the pools that did not terminate
			for (int index = 0; index < pools.length; ++index) {
				if (!successes[index]) {
					final ExecutorService pool = pools[index];
					logger.log(
							Level.INFO,
							"Executor " + pool + " did not shut down after " + time + " " + unit + ". Forcing shutdown"
					);
					pool.shutdownNow();
				}
			}
		}
	}

	/**
	 * Acquire locks in the order of the list.
	 *
	 * @param locks The locks to acquire.
	 */
	public static void acquireLocks(final List<? extends Lock> locks) {
		if (locks.isEmpty()) {
			return;
		}

		final List<Lock> acquiredLocks = new ArrayList<>(locks.size());
		try {
			final ThreadLocalRandom rand = ThreadLocalRandom.current();

			do {

				for (final Lock lock : locks) {
					// The timeout is 90 to 109 ms, since the upper bound of nextInt is exclusive.
					// The random spread keeps threads that compete for the same locks from
					// retrying in step.
					final boolean succeeded = lock.tryLock(100 + rand.nextInt(-10, 10), TimeUnit.MILLISECONDS);

					if (!succeeded) {
						// Release the acquired locks and retry
						releaseLocks(acquiredLocks);
						acquiredLocks.clear();
						break;
					} else {
						acquiredLocks.add(lock);
					}
				}
			} while (acquiredLocks.isEmpty());
		} catch (final InterruptedException ie) {
			// Restore the interrupted status
			QfsConcurrency.releaseLocks(acquiredLocks);
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException(
					"Interrupted while trying to lock stores " + locks,
					ie
			);
		} catch (final Throwable t) {
			QfsConcurrency.releaseLocks(acquiredLocks);
			throw new IxdaRoRuntimeException("Failed while trying to lock stores " + locks, t);
		}
	}

	/**
	 * Releases the locks in the inverse order of their acquisition.
	 *
	 * @param locks The locks to release.
	 */
	public static void releaseLocks(final List<? extends Lock> locks) {
		if (!locks.isEmpty()) {
			// The iterator starts past the last element and walks back, so locks are released in
			// the reverse of their acquisition order.
			final ListIterator<? extends Lock> it = locks.listIterator(locks.size());
			while (it.hasPrevious()) {
				it.previous().unlock();
			}
		}
	}

	/**
	 * Executes the callable with the given executor and returns a future completed with its result,
	 * or exceptionally with its failure.
	 */
	public static <T> CompletableFuture<T> asFuture(
			Callable<? extends T> callable,
			Executor executor) {
		final CompletableFuture<T> future = new CompletableFuture<>();
		executor.execute(() -> {
			try {
				future.complete(callable.call());
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		});
		return future;
	}

	public static boolean inPool(ForkJoinPool pool) {
		return ForkJoinTask.getPool() == pool;
	}

	/**
	 * Submit the task to the given pool if not submitted in this pool already.
	 * In the later case simply fork the task.
	 *
	 */
	public static <R> ForkJoinTask<R> submitInPool(ForkJoinPool pool, ForkJoinTask<R> task) {
		if (inPool(pool)) {
			// Inside the target pool, fork pushes the task onto the current worker's queue instead
			// of going through external submission.
			return task.fork();
		} else {
			return pool.submit(task);
		}
	}

	/**
	 * Executes the task with the given pool if we are not already in that pool,
	 * otherwise simply compute the task using this thread.
	 */
	public static void runInPool(ForkJoinPool pool, CountedCompleter<?> task) {
		if (inPool(pool)) {
			task.compute();
		} else {
			pool.submit(task);
		}
	}

	public static void completeInPool(ForkJoinPool pool, CountedCompleter<?> task) {
		if (inPool(pool)) {
			task.tryComplete();
		} else {
			// Outside the pool, tryComplete is run on a pool thread, so completion handlers never
			// run on the caller's thread.
			pool.execute(task::tryComplete);
		}
	}

	/**
	 * Create a synchronous task by creating a no-op task that is used to track
	 * the sub task. The created task is added as the sole child of the tracking task.
	 *
	 * @param <ResultT> the completion's result type
	 * @param <TaskT> the task's type
	 *
	 * @param taskCreator The task creating method, giving the instance of tracking task.
	 * @param errorWrapper Used to wrap in an exception any non exception error that would be returned
	 *   by {@link FutureValue#getException()}
	 *
	 * @return a holder allowing a synchronous access to the result of the task.
	 */
	public static <ResultT, TaskT extends CountedCompleter<ResultT>> BlockingQueryHolder<ResultT, TaskT> createBlockingTask(
			Function<CountedCompleter<?>, TaskT> taskCreator,
			BiFunction<TaskT, Throwable, Exception> errorWrapper) {
		final CompletableExecutionStage<ResultT> parent =
				CompletableExecutionStage.singleChildIdentity();
		TaskT queryTask = taskCreator.apply(parent);
		// The child is registered before parent.tryComplete, so the parent completes only after
		// the query task does, and never right away.
		CancellableCountedCompleterWithChildren.addChild(parent, queryTask);
		parent.tryComplete();
		return createBlockingQueryHolder(parent, queryTask, errorWrapper);
	}

	public static <ResultT, TaskT extends CompletableExecutionStage<ResultT>> BlockingQueryHolder<ResultT, TaskT> createBlockingQueryHolder(
			final TaskT task,
			final BiFunction<TaskT, Throwable, Exception> errorWrapper) {
		return createBlockingQueryHolder(task, task, errorWrapper);
	}

	private static <ResultT, TaskT extends CountedCompleter<ResultT>> BlockingQueryHolder<ResultT, TaskT> createBlockingQueryHolder(
			CompletableExecutionStage<ResultT> completionStage,
			TaskT queryTask,
			BiFunction<TaskT, Throwable, Exception> errorWrapper) {
		final FutureValue<ResultT> futureValue = new FutureValue<>();
		completionStage.toCompletableStage().whenComplete((result, error) -> {
			if (error == null) {
				futureValue.setValue(result);
			} else if (error instanceof Exception e) {
				futureValue.setException(e);
			} else {
				futureValue.setException(errorWrapper.apply(queryTask, error));
			}
		});

		return new BlockingQueryHolder<>(queryTask, futureValue);
	}

	public static final class BlockingQueryHolder<R, C extends CountedCompleter<R>> {
		private final C queryTask;
		private final FutureValue<R> result;

		public BlockingQueryHolder(C queryTask, FutureValue<R> result) {
			this.queryTask = queryTask;
			this.result = result;
		}

		public C getQueryTask() {
			return this.queryTask;
		}

		public FutureValue<R> getResult() {
			return this.result;
		}

		@java.lang.Override
		public boolean equals(java.lang.Object o) {
			if (o == this) return true;
			if (!(o instanceof QfsConcurrency.BlockingQueryHolder<?, ?>)) return false;
			final QfsConcurrency.BlockingQueryHolder<?, ?> other = (QfsConcurrency.BlockingQueryHolder<?, ?>) o;
			final java.lang.Object this$queryTask = this.getQueryTask();
			final java.lang.Object other$queryTask = other.getQueryTask();
			if (this$queryTask == null ? other$queryTask != null : !this$queryTask.equals(other$queryTask))
				return false;
			final java.lang.Object this$result = this.getResult();
			final java.lang.Object other$result = other.getResult();
			if (this$result == null ? other$result != null : !this$result.equals(other$result)) return false;
			return true;
		}

		@java.lang.Override
		public int hashCode() {
			// Each field adds to a running product with 59; a null field adds 43 instead of its
			// hash.
			final int PRIME = 59;
			int result = 1;
			final java.lang.Object $queryTask = this.getQueryTask();
			result = result * PRIME + ($queryTask == null ? 43 : $queryTask.hashCode());
			final java.lang.Object $result = this.getResult();
			result = result * PRIME + ($result == null ? 43 : $result.hashCode());
			return result;
		}

		@java.lang.Override
		public java.lang.String toString() {
			return "QfsConcurrency.BlockingQueryHolder(queryTask=" + this.getQueryTask() + ", result=" + this.getResult() + ")";
		}
	}
}
