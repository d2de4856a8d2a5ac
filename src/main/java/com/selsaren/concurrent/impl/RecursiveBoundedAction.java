/*
 * Adapts a BoundedAction to fork/join: each task holds an int sub-range and calls the action's
 * computeRange, passing itself as the executor so that further splits become new tasks sharing the
 * same action.
 */
package com.selsaren.concurrent.impl;

import java.util.concurrent.RecursiveAction;

/**
 * A {@link RecursiveAction} version of {@link BoundedAction}.
 */
public class RecursiveBoundedAction extends RecursiveAction implements
BoundedAction.IBoundedActionExecutor {
	
	private static final long serialVersionUID = 1L;
	
	protected final int from;
	protected final int to;
	protected final BoundedAction action;
	
	public RecursiveBoundedAction(BoundedAction action) {
		this(0, action.getSize(), action);
	}
	
	protected RecursiveBoundedAction(int from, int to, BoundedAction action) {
		this.from = from;
		this.to = to;
		this.action = action;
	}
	
	public static void execute(BoundedAction action) {
		new RecursiveBoundedAction(action).invoke();
	}
	
	@Override
	protected void compute() {
		try {
			action.computeRange(this, from, to);
		} catch(Exception ex) {
			// Checked exceptions cannot leave compute, so a failure completes the task
			// exceptionally and join or invoke reports it.
			completeExceptionally(ex);
		}
	}

	@Override
	public RecursiveBoundedAction createTask(BoundedAction action, int from, int to) {
		return new RecursiveBoundedAction(from, to, action);
	}

}
