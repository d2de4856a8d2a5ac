/*
 * Adapts a result-producing BoundedTask to fork/join: computeRange gets this task as executor to
 * create sub-range tasks, and its return value becomes the task result, so execute returns the
 * outcome for the whole range from 0 to getSize.
 */
package com.selsaren.concurrent.impl;

import java.util.concurrent.RecursiveTask;

/**
 * A {@link RecursiveTask} version of {@link BoundedTask}.
 *
 * @param <T> The type of the result, that should be mergeable.
 */
public class RecursiveBoundedTask<T> extends RecursiveTask<T> implements
		BoundedTask.IBoundedTaskExecutor<T> {
	
	private static final long serialVersionUID = 1L;
	
	protected final int from;
	protected final int to;
	protected final BoundedTask<T> task;
	
	public RecursiveBoundedTask(BoundedTask<T> task) {
		this(0, task.getSize(), task);
	}
	
	protected RecursiveBoundedTask(int from, int to, BoundedTask<T> task) {
		this.from = from;
		this.to = to;
		this.task = task;
	}
	
	public static <T> T execute(BoundedTask<T> task) {
		return new RecursiveBoundedTask<>(task).invoke();
	}
	
	@Override
	protected T compute() {
		try {
			return task.computeRange(this, from, to);
		} catch(Exception ex) {
			completeExceptionally(ex);
			// This null is not delivered, since the task has already completed exceptionally and
			// join or invoke throws instead.
			return null;
		}
	}

	@Override
	public RecursiveBoundedTask<T> createTask(BoundedTask<T> task, int from, int to) {
		return new RecursiveBoundedTask<>(from, to, task);
	}

}
