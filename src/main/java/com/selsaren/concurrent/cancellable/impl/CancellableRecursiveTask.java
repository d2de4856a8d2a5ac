package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

/**
 * A {@link java.util.concurrent.ForkJoinTask} that computes a result with a {@link #compute()} method recursively
 * and implements cancellable: the result-bearing version of {@link CancellableRecursiveAction}.
 *
 * @param <T> the type of the result
 * @see CancellableForkJoinTask
 */
public abstract class CancellableRecursiveTask<T> extends CancellableForkJoinTask<T> {

	private static final long serialVersionUID = -2930178651052748736L;

	/** The result of the computation */
	protected T result;

	/**
	 * Main caller needs to redefine this method.
	 * <p>
	 * To be cancel-able, all tasks need to call {@link #checkInterruption()} sufficiently regularly
	 * in the method. Typically each time we perform hard-work.
	 *
	 * @return the result of the computation
	 */
	protected abstract T compute();

	/**
	 * Constructor with shared interruptor.
	 */
	protected CancellableRecursiveTask() {
	}

	/**
	 * Main constructor to create a cancellable recursive task. To be called by extensions.
	 *
	 * @param interruptor Main interruptor of all tasks.
	 */
	protected CancellableRecursiveTask(IInterruptor interruptor) {
		super(interruptor);
	}

	@Override
	protected boolean executeTask() {
		// The result is kept in the field that getRawResult reads, so join() on this task returns
		// it.
		result = compute();
		return true;
	}

	@Override
	public T getRawResult() {
		return result;
	}

	@Override
	protected void setRawResult(T value) {
		// ForkJoinTask.complete(value) stores the value through this method, so a task completed
		// from outside returns that value instead of computing one.
		result = value;
	}
}
