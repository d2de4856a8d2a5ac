/*
 * Runs the tasks of a TasksPerNumaNode as one counted completer. computeSafely asks the selector
 * for a pool per NUMA node and then either submits each task as its own child completer or, when a
 * thread cap is set, submits one child that starts at most that many workers pulling from a shared
 * stack. Every child raises this completer's pending count before it runs, so onCompletion or
 * onException fire only after all children finish. The selector must be set before the task runs.
 */
package com.selsaren.pool.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.ConcurrentStack;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.IThreadPoolSelector;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TasksPerNumaNodeExecutor extends CancellableCountedCompleter<Void> {

	private static final Logger LOGGER = Logger.getLogger(TasksPerNumaNodeExecutor.class.getName());


	protected IThreadPoolSelector threadPoolSelector;
	/**
	 * -1, the constructor default, or any negative value means no cap, so each task gets its own
	 * completer.
	 */
	protected int maxThreadsPerPool;
	protected Runnable onCompletion;
	protected Consumer<Throwable> onException;

	private final TasksPerNumaNode tasks;

	public TasksPerNumaNodeExecutor(
		final CountedCompleter<?> parent,
		final ATasksPerNumaNode tasks) {
		super(parent);
		this.maxThreadsPerPool = -1;
		// The cast means only TasksPerNumaNode instances are accepted; any other ATasksPerNumaNode
		// fails here with ClassCastException.
		this.tasks = (TasksPerNumaNode) tasks;
	}

	/**
	 * @param tasks
	 * @return an initiated {@link TasksPerNumaNodeExecutor}. It will start when {@link ForkJoinPool#submit(ForkJoinTask)} is
	 * called.
	 */
	public static TasksPerNumaNodeExecutor running(final ATasksPerNumaNode tasks) {
		return new TasksPerNumaNodeExecutor(null, tasks);
	}

	public TasksPerNumaNodeExecutor setThreadPoolSelector(final IThreadPoolSelector threadPoolSelector) {
		this.threadPoolSelector = threadPoolSelector;
		return this;
	}

	public TasksPerNumaNodeExecutor setMaxThreadsPerPool(final int maxThreadsPerPool) {
		this.maxThreadsPerPool = maxThreadsPerPool;
		return this;
	}

	public TasksPerNumaNodeExecutor setOnCompletion(final Runnable onCompletion) {
		this.onCompletion = onCompletion;
		return this;
	}

	public TasksPerNumaNodeExecutor setOnException(final Consumer<Throwable> onException) {
		this.onException = onException;
		return this;
	}

	@Override
	protected void computeSafely() {
		if (this.threadPoolSelector == null) {
			throw new IllegalStateException("Must set the " + IThreadPoolSelector.class.getSimpleName() + " before executing.");
		}
		this.tasks.tasks.forEach((numaNode, tasksForPool) -> {
			final ForkJoinPool pool = this.threadPoolSelector.apply(numaNode);
			if (this.maxThreadsPerPool < 0) {
				// intoCompleter raises the pending count before each submit, so this completer
				// cannot complete while a submitted child is still pending.
				tasksForPool.stream().map(this::intoCompleter).forEach(pool::submit);
			} else {
				final CountedCompleter<?> executor = this.getParallelExecutor(tasksForPool, this.maxThreadsPerPool, pool);
				// Counts the capped executor as one pending child; it completes once its own
				// started workers have finished.
				this.addToPendingCount(1);
				QfsThreadPool.submitOrFork(pool, executor);
			}
		});
	}

	private CancellableCountedCompleter<Void> intoCompleter(final Runnable action) {
		final CancellableCountedCompleter<Void> completer = new CancellableCountedCompleter<>(this) {
			@Override
			protected void computeSafely() {
				action.run();
			}
		};
		// Incremented before the completer is handed back for submission, so the count never
		// reaches zero ahead of a child that is not yet counted.
		this.addToPendingCount(1);
		return completer;
	}

	/**
	 * Creates a {@link CountedCompleter} that will execute all the given tasks on the given {@link ForkJoinPool pool}.
	 * At most the given number of threads will run in parallel to execute the tasks.
	 * 
	 * @param tasks
	 * @param maxThreadsPerPool
	 * @param pool
	 * @return
	 */
	protected CountedCompleter<?> getParallelExecutor(final List<Runnable> tasks, int maxThreadsPerPool, final ForkJoinPool pool) {
		return new CancellableCountedCompleter<Void>(this) {

			@Override
			protected void computeSafely() {
				final ConcurrentStack<TaskHolder> taskQueue = this.enqueueTasks();
				// Example: with 10 tasks and a cap of 3, three workers start and each keeps
				// popping from the shared stack, so all 10 run on at most 3 threads; with 2 tasks
				// the third pop returns null.
				for (int i = 0; i < maxThreadsPerPool; ++i) {
					final TaskHolder holder = taskQueue.pop();
					if (holder == null) {
						// no tasks left to start, the running threads handle the rest.
						break;
					}
					// Balanced by the tryComplete each worker calls when its loop ends.
					this.addToPendingCount(1);
					QfsThreadPool.submitOrFork(pool, ForkJoinTask.adapt(holder::start));
				}
			}

			private ConcurrentStack<TaskHolder> enqueueTasks() {
				final ConcurrentStack<TaskHolder> taskQueue = new ConcurrentStack<>();
				for (final Runnable task : tasks) {
					taskQueue.push(new TaskHolder(task, taskQueue, this));
				}
				return taskQueue;
			}
		};
	}

	protected static class TaskHolder extends ConcurrentStack.ANode<TaskHolder> {

		final ConcurrentStack<TaskHolder> tasks;
		private final CountedCompleter<?> parent;
		final Runnable task;

		protected TaskHolder(
			final Runnable task,
			final ConcurrentStack<TaskHolder> taskQueue,
			final CountedCompleter<?> parent) {
			this.task = task;
			this.tasks = taskQueue;
			this.parent = parent;
		}

		protected void start() {
			try {
				// Runs this holder's task first, then pops further tasks from the shared stack
				// until it is empty.
				for (TaskHolder taskHolder = this; taskHolder != null; taskHolder = this.tasks.pop()) {
					try {
						taskHolder.task.run();
					} catch (final Throwable e) {
						TasksPerNumaNodeExecutor.LOGGER.log(
							Level.SEVERE,
							"A task failed with the following exception. "
								+ "Now attempting to execute the remaining tasks.",
							e);
					}
				}
			} finally {
				// In finally, so each worker releases exactly one pending count; without it the
				// parent could never complete.
				this.parent.tryComplete();
			}
		}
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		if (this.onCompletion != null) {
			this.onCompletion.run();
		}
		super.onRegularCompletion(caller);
	}

	/**{@inheritDoc}*/
	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		if (this.onException != null) {
			this.onException.accept(ex);
		}
		return super.onExceptionalCompletion(ex, caller);
	}

}
