package com.selsaren.concurrent.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * A task for the {@link SharedTaskQueue} that executes a {@link BoundedTask}
 *
 * @param <T> The type of the result
 */
public class SharedBoundedTask<T> extends SharedTaskQueue.SharedTask<T> {
	
	private static final long serialVersionUID = 581L;
	
	protected final int from;
	protected final int to;
	protected final BoundedTask<T> action;

	public SharedBoundedTask(SharedTaskQueue<T> queue, BoundedTask<T> task) {
		this(queue, 0, task.getSize(), task);
	}
	
	protected SharedBoundedTask(SharedTaskQueue<T> queue, int from, int to, BoundedTask<T> action) {
		super(queue);
		this.from = from;
		this.to = to;
		this.action = action;
	}

	@Override
	protected void execute() {
		final BoundedTask<T> action = this.action;
		int thr = action.getThreshold();
		if(to - from > thr) {
			
			// The lower half is queued for other threads, and the upper half runs here, going
			// deeper.
			int mid = (from + to) / 2;

			// Submit the first half on the queue so that it is run in background
			submitAndFork(new SharedBoundedTask<>(sharedQueue, from, mid, action));
			
			// Stop if interrupted: no more jobs will be submitted
			if(!isInterrupted()) {
				// Directly execute the second half in the current worker to go deeper in the tree
				new SharedBoundedTask<>(sharedQueue, mid, to, action).execute();
			}
			
		} else {
			// Small enough range: compute it and merge it into the shared result
			T result;
			try {
				result = action.execute(from, to);
			} catch(Exception e) {
				// The exception propagates to exec(), which cancels the whole queue with it.
				throw new IxdaRoRuntimeException(e);
			}
			// Leaves merge in completion order under resultLock, so the merged result only stays
			// the same across runs if merge ignores order. The first leaf's result is stored as it
			// is.
			synchronized(sharedQueue.resultLock) {
				T currentResult = sharedQueue.getRawResult();
				sharedQueue.setRawResult(currentResult == null
						? result
						: action.merge(currentResult, result));
			}
		}
	}
}
