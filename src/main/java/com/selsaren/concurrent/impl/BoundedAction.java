package com.selsaren.concurrent.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Processes the int range [0, size) in chunks of at most threshold, see {@link LongBoundedAction} for the long
 * range. Both fields stay -1 unless set by the constructor or the getters are overridden.
 */
public abstract class BoundedAction {

	protected int size = -1;
	protected int threshold = -1;

	protected BoundedAction() {

	}

	protected BoundedAction(int size, int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	protected abstract void execute(int from, int to) throws Exception;

	/**
	 * Sequential version of computeRange.
	 */
	public void executeAll() throws Exception {
		int thr = getThreshold();
		int size = getSize();
		// Needs a positive threshold, or i never moves forward. The last chunk is cut at size:
		// size 10 with threshold 4 runs [0,4), [4,8), [8,10).
		for(int i=0; i<size; i+= thr) {
			execute(i, Math.min(size,i+thr));
		}
	}

	public int getSize() {
		return size;
	}

	public int getThreshold() {
		return threshold;
	}

	/**
	 * Splits the range in two halves until it is below the threshold: the upper half is forked while the lower
	 * half runs on this thread, and the failures of both halves are combined.
	 */
	public final void computeRange(IBoundedActionExecutor exec, int from, int to) throws Exception {
		int thr = getThreshold();
		if(to-from > thr) {

			// The unsigned shift gives the right midpoint even when from + to overflows an int;
			// for example from 10, to 20 gives mid 15.
			int mid = (from + to) >>> 1;

			ForkJoinTask<?> forked = exec.createTask(this, mid, to);

			// The upper half is forked before the lower half starts, so the two can run in
			// parallel.
			forked.fork();
			Exception selfException = null;
			try {
				computeRange(exec, from, mid);
			} catch(Exception e) {
				selfException = e;
			}

			// The wait does not throw, so that a failure of the forked half is seen even when the
			// lower half also failed.
			forked.quietlyJoin();

			// Only when both halves failed are the two failures merged into one exception; a
			// single failure is rethrown as it is.
			if(forked.isCompletedAbnormally() && selfException!=null) {
				BoundedActionException re = BoundedActionException.from(this, selfException, forked.getException());
				if(from==0 && to==this.size) {
					// Top of the recursion: drop the reference to the action
					re.clear();
				}
				throw re;
			} else if(selfException!=null) {
				throw selfException;
			} else if(forked.isCompletedAbnormally()) {
				// Rethrows the forked half's failure.
				forked.join();
			}

		} else {
			execute(from, to);
		}
	}

	/**
	 * Creates the tasks running the parts of a {@link BoundedAction}.
	 */
	public interface IBoundedActionExecutor {

		ForkJoinTask<?> createTask(BoundedAction a, int from, int to);
	}

	/**
	 * Failure of both halves of a {@link BoundedAction}, the two failures as suppressed exceptions.
	 */
	public static class BoundedActionException extends RuntimeException {

		private static final long serialVersionUID = 50800L;
		protected BoundedAction action;

		public BoundedActionException(BoundedAction action) {
			super("Internal error while executing " + action);
			this.action = action;
		}

		public void clear() {
			this.action = null;
		}

		public static BoundedActionException from(BoundedAction action, Throwable f1, Throwable f2) {
			BoundedActionException e = new BoundedActionException(action);
			// The set drops a failure instance met twice, so each is suppressed once.
			Set<Throwable> suppressed = new HashSet<>();
			mergeOnSameAction(e, f1, suppressed);
			mergeOnSameAction(e, f2, suppressed);
			for(Throwable t : suppressed) {
				e.addSuppressed(t);
			}
			return e;
		}

		protected static void mergeOnSameAction(BoundedActionException targetError, Throwable errorToMerge, Set<Throwable> suppressed) {
			// A failure of the same action was already merged lower in the recursion: its
			// suppressed failures are taken directly instead of nesting it.
			if(errorToMerge instanceof BoundedActionException && targetError.action.equals(((BoundedActionException)errorToMerge).action)) {
				Collections.addAll(suppressed, errorToMerge.getSuppressed());
			} else {
				suppressed.add(errorToMerge);
			}
		}
	}

}
