package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.impl.BoundedTask;

/**
 * Cancellable recursive task executing a {@link BoundedTask},
 * ie that can be cancelled at any time.
 */
public class CancellableRecursiveBoundedTask<T> extends CancellableRecursiveTask<T>
		implements BoundedTask.IBoundedTaskExecutor<T> {

	private static final long serialVersionUID = 1L;

	/** Start index of the tasks this completer will contain */
	protected final int from;

	/** End index of the tasks this completer will contain */
	protected final int to;

	/** The computer on which the computation will occur*/
	protected final BoundedTask<T> task;

	/**
	 * Constructor executing the given task on its whole range.
	 *
	 * @param task The BoundedComputer that will perform computations on the main task.
	 */
	public CancellableRecursiveBoundedTask(BoundedTask<T> task){
		// Covers the task's full range, from 0 to getSize().
		this(0, task.getSize(), task);
	}

	/**
	 * Constructor with action to compute and indexes.
	 */
	protected CancellableRecursiveBoundedTask(int from, int to, BoundedTask<T> task){
		this.from = from;
		this.to = to;
		this.task = task;
	}

	public static <T> T execute(BoundedTask<T> task) {
		// Runs on the calling thread and waits. A new interruptor is used unless this is called
		// inside a cancellable task.
		return new CancellableRecursiveBoundedTask<>(task).invoke();
	}

	/**
	 * Computes the action.
	 */
	@Override
	protected T compute() {
		try{
			return this.task.computeRange(this, this.from, this.to);
		} catch(Exception ex){
			// Only Exception is caught, and it is recorded on this task. Errors still propagate.
			this.completeExceptionally(ex);
			// invoke and join report the recorded exception instead of returning this null.
			return null;
		}
	}

	/**
	 * Creates task.
	 */
	@Override
	public CancellableRecursiveBoundedTask<T> createTask(BoundedTask<T> task, int from, int to) {
		// When called from computeRange on the running thread, the new task shares this task's
		// interruptor.
		return new CancellableRecursiveBoundedTask<>(from, to, task);
	}

}
