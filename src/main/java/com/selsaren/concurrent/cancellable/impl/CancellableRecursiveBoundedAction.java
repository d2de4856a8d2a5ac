package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.impl.BoundedAction;

/**
 * Cancellable recursive action executing a {@link BoundedAction},
 * ie that can be cancelled at any time.
 */
public class CancellableRecursiveBoundedAction extends CancellableRecursiveAction
		implements BoundedAction.IBoundedActionExecutor {

	private static final long serialVersionUID = 1L;

	/** Start index of the tasks this completer will contain */
	protected final int from;

	/** End index of the tasks this completer will contain */
	protected final int to;

	/** The computer on which the computation will occur*/
	protected final BoundedAction action;

	/**
	 * Constructor executing the given action on its whole range.
	 *
	 * @param action The BoundedComputer that will perform computations on the main task.
	 */
	public CancellableRecursiveBoundedAction(BoundedAction action){
		// Covers the action's full range, from 0 to getSize().
		this(0, action.getSize(),action);
	}

	/**
	 * Constructor with action to compute and indexes.
	 */
	 protected CancellableRecursiveBoundedAction(int from, int to, BoundedAction action){
		this.from=from;
		this.to=to;
		this.action=action;
	}

	public static void execute(BoundedAction action) {
		// invoke runs on the calling thread and waits. A new interruptor is used unless this is
		// called inside a cancellable task.
		new CancellableRecursiveBoundedAction(action).invoke();
	}

	/**
	 * Computes the action.
	 */
	@Override
	protected void compute() {
		try{
			this.action.computeRange(this, this.from, this.to);
		} catch(Exception ex){
			// Only Exception is caught, and it is recorded on this task rather than thrown. Errors
			// still propagate.
			this.completeExceptionally(ex);
		}
	}

	/**
	 * Creates task.
	 */
	@Override
	public CancellableRecursiveBoundedAction createTask(BoundedAction action, int from, int to) {
		// When called from computeRange on the running thread, the new task shares this task's
		// interruptor.
		return new CancellableRecursiveBoundedAction(from, to, action);
	}

}
