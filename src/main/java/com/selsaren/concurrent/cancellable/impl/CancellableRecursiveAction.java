package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

/**
 * A {@link ForkJoinTask} that computes a {@link #compute()} method recursively and implements
 * cancellable.
 * <p>
 * If the computation of a task fails, the interruption is propagated to the whole hierarchy of
 * parents/children that can be cancelled by successive calls to
 * {@link ForkJoinTask#isCancelled()}. All the parents are notified next time {@link #join()} is
 * called. This is done through the {@link ExceptionInterruptor} shared by all the tasks (this
 * interruptor must also be managed externally through {#link #getInterruptor()}).
 *
 * @see CancellableForkJoinTask
 */
public abstract class CancellableRecursiveAction extends CancellableForkJoinTask<Void> {

	private static final long serialVersionUID = 8228690023173141563L;

	/**
	 * Main caller needs to redefine this method.
	 * <p>
	 * To be cancel-able, all tasks need to call {@link #checkInterruption()} sufficiently regularly
	 * in the method. Typically each time we perform hard-work.
	 */
	protected abstract void compute();

	/**
	 * Constructor with shared interruptor.
	 */
	protected CancellableRecursiveAction() {
	}

	/**
	 * Main constructor to create a cancellable recursive action. To be called by extensions.
	 *
	 * @param interruptor Main interruptor of all tasks.
	 */
	protected CancellableRecursiveAction(IInterruptor interruptor) {
		// Outside a running cancellable task the given interruptor is used. Inside one, the
		// running task's interruptor is used instead.
		super(interruptor);
	}

	@Override
	protected boolean executeTask() {
		// Returning true completes the task normally. An exception thrown by compute escapes exec
		// instead.
		compute();
		return true;
	}

	@Override
	public Void getRawResult() {
		// An action has no result, so this is always null.
		return null;
	}

	@Override
	protected void setRawResult(Void mustBeNull) {
		// Nothing to do.
	}
}
