/*
 * Runs an action over the long index range from zero to a size in chunks no larger than a
 * threshold, either one after another or by recursive halving on fork/join tasks built by an
 * executor. Subclasses supply execute for one chunk, and computeRange forks the upper half, runs
 * the lower half inline, then joins and merges any failures from both halves.
 */
package com.selsaren.concurrent.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

public abstract class LongBoundedAction {
	
	/**
	 * Both fields stay -1 unless the two-argument constructor sets them or a subclass overrides
	 * the getters.
	 */
	protected long size = -1;
	protected int threshold = -1;
	
	protected LongBoundedAction() {
		
	}
	
	protected LongBoundedAction(long size, int threshold) {
		this.size = size;
		this.threshold = threshold;
	}
	
	protected abstract void execute(long from, long to) throws Exception;
	
	public void executeAll() throws Exception {
		int thr = getThreshold();
		long size = getSize();
		// Steps by the threshold and clips the last chunk to the size: size 10 with threshold 4
		// gives execute(0,4), execute(4,8), execute(8,10).
		for(long i=0; i<size; i+= thr) {
			execute(i, Math.min(size,i+thr));
		}
	}
	
	public long getSize() {
		return size;
	}
	
	public int getThreshold() {
		return threshold;
	}
	
	public final void computeRange(ILongBoundedActionExecutor exec, long from, long to) throws Exception {
		int thr = getThreshold();
		if(to-from > thr) {
			
			// For 0..10 with threshold 4, mid is 5, so [5,10) is forked and [0,5) runs here,
			// splitting again into [2,5) forked and [0,2) executed.
			long mid = (from + to) / 2;

			ForkJoinTask<?> forked = exec.createTask(this, mid, to);
			
			// Note that we cannot use the safeJoinAll() for the forked task
			// since we might throw an exception later!
			forked.fork();
			Exception selfException = null;
			try {
				computeRange(exec, from, mid);
			} catch(Exception e) {
				selfException = e;
			}
			
			// The forked half is joined even after a local failure, so it has finished before this
			// method throws.
			forked.quietlyJoin();
			
			if(forked.isCompletedAbnormally() && selfException!=null) {
				LongBoundedActionException re = LongBoundedActionException.from(this, selfException, forked.getException());
				if(from==0 && to==this.size) {
					// Top of the recursion: drop the reference to the action
					re.clear();
				}
				throw re;
			} else if(selfException!=null) {
				throw selfException;
			} else if(forked.isCompletedAbnormally()) {
				// join rethrows the failure of the forked half.
				forked.join();
			}
			
		} else {
			execute(from, to);
		}
	}
	
	public interface ILongBoundedActionExecutor {
		
		ForkJoinTask<Void> createTask(LongBoundedAction a, long from, long to);
	}
	
	public static class LongBoundedActionException extends RuntimeException {
		
		private static final long serialVersionUID = 50800L;
		protected LongBoundedAction action;
		
		public LongBoundedActionException(LongBoundedAction action) {
			super("Internal error while executing " + action);
			this.action = action;
		}
		
		public void clear() {
			this.action = null;
		}
		
		public static LongBoundedActionException from(LongBoundedAction action, Throwable f1, Throwable f2) { 
			LongBoundedActionException e = new LongBoundedActionException(action);
			Set<Throwable> suppressed = new HashSet<>();
			// Merge the suppressed errors of f1 and f2 if they are on the same action
			mergeOnSameAction(e, f1, suppressed);
			mergeOnSameAction(e, f2, suppressed);
			for(Throwable t : suppressed) {
				e.addSuppressed(t);
			}
			return e;
		}
		
		protected static void mergeOnSameAction(LongBoundedActionException targetError, Throwable errorToMerge, Set<Throwable> suppressed) {
			// A failure from an equal action is flattened into its suppressed errors instead of
			// being nested, and the set drops duplicates.
			if(errorToMerge instanceof LongBoundedActionException && targetError.action.equals(((LongBoundedActionException)errorToMerge).action)) {
				Collections.addAll(suppressed, errorToMerge.getSuppressed());
			} else {
				suppressed.add(errorToMerge);
			}
		}}

	
}
