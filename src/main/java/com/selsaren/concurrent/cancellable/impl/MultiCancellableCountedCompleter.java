package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.pool.IThreadPoolSelector;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import sun.misc.Unsafe;

/**
 * Actual implementation of a {@link CancellableCountedCompleter} with multiple parents.
 *
 * @param <T> Type of result
 */
public abstract class MultiCancellableCountedCompleter<T>
		extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 1L;

	/** Pool selector. */
	public final IThreadPoolSelector poolSelector;

	/**
	 * Builds a new multi completer.
	 *
	 * @param completer The single parent
	 * @param poolSelector Selector to retrieve the pool the multi completer will execute in
	 */
	protected MultiCancellableCountedCompleter(CancellableCountedCompleter<?> completer, IThreadPoolSelector poolSelector) {
		// The real completer of this task is a ParentsCompleter wrapping the single parent, so
		// completing this task reaches every parent through it.
		super(new ParentsCompleter(completer), retrieveInterruptor(completer));
		this.poolSelector = poolSelector;
		// Must be set before any completion, because doTryCompleteParents reads
		// multiCompleter.poolSelector.
		getParentsCompleter().setMultiCompleter(this);
	}

	/**
	 * Builds a new multi completer.
	 *
	 * @param interruptor Interruption system
	 * @param poolSelector Selector to retrieve the pool the multi completer will execute in
	 */
	protected MultiCancellableCountedCompleter(IInterruptor interruptor, IThreadPoolSelector poolSelector) {
		// With no parent, checkCanAddParent rejects both addParent and addInFlightParent.
		super(new ParentsCompleter(null), interruptor);
		this.poolSelector = poolSelector;
		getParentsCompleter().setMultiCompleter(this);
	}

	/**
	 * @return The super multi completer of this completer.
	 */
	protected ParentsCompleter getParentsCompleter() {
		// The cast holds because both constructors install a ParentsCompleter as completer.
		return (ParentsCompleter) getCompleter();
	}

	/**
	 * @return The number of parents.
	 */
	public int getNumberOfParents() {
		return getParentsCompleter().getNumberOfParents();
	}

	/**
	 * Adds a parent before use of this completer.
	 * To use for a completer which is not used.
	 *
	 * @param completer Parent to add
	 */
	public void addParent(CancellableCountedCompleter<?> completer) {
		getParentsCompleter().addParent(completer);
	}

	/**
	 * Adds a parent during the run of a completer.
	 * To use on completers during computation &mdash; inside {@link #computeSafely()} or {@link #afterCompute(Throwable)}.
	 * Pending counts wills be correctly computed.
	 *
	 * @param completer Parent to add
	 */
	public void addInFlightParent(CancellableCountedCompleter<?> completer) {
		getParentsCompleter().addInFlightParent(completer);
	}

	/**
	 * Removes a parent before use of this completer.
	 * To use for a completer which is not used.
	 *
	 * @param completer Parent to remove
	 * @throws IllegalArgumentException if the completer is not known as a parent of this completer.
	 */
	public void removeParent(CancellableCountedCompleter<?> completer) {
		getParentsCompleter().removeParent(completer);
	}

	/**
	 * Removes a parent during the run of a completer.
	 * To use on completers during computation &mdash; inside {@link #computeSafely()} or {@link #afterCompute(Throwable)}.
	 * Pending counts wills be correctly computed.
	 *
	 * @param completer Parent to remove
	 * @return Whether the completer has been removed from the parents before it already finished running.
	 */
	public boolean removeInFlightParent(CancellableCountedCompleter<?> completer) {
		return ((ParentsCompleter) getCompleter()).removeInFlightParent(completer);
	}

	/**
	 * Returns the immediate parents of this completer.
	 *
	 * @return Parents of this completer.
	 */
	public List<CancellableCountedCompleter<?>> getParents() {
		// Returns null once the parents have been taken for completion.
		return getParentsCompleter().getParents();
	}

	/**
	 * Dummy completer used to notify the parent of the {@link MultiCancellableCountedCompleter}.
	 */
	protected static class ParentsCompleter extends CancellableCountedCompleter<Object> {

		private static final long serialVersionUID = 1L;

		/** Completers parents of this completer. */
		protected volatile List<CancellableCountedCompleter<?>> completers = new ArrayList<>();

		/** Multi completer in which this is referenced. */
		protected MultiCancellableCountedCompleter<?> multiCompleter;

		/**
		 * Builds a new parent completer for a multi completer.
		 * Creates an empty list of parents.
		 *
		 * @param completer Completer to link
		 */
		public ParentsCompleter(CancellableCountedCompleter<?> completer) {
			super(completer);
		}

		/**
		 * Does nothing.
		 *
		 * @throws UnsupportedOperationException Cannot be called.
		 */
		@Override
		public void computeSafely() {
			// This completer is never run itself; it only reacts to completion callbacks.
			throw new UnsupportedOperationException();
		}

		/**
		 * Does nothing.
		 *
		 * @throws UnsupportedOperationException Cannot be called.
		 */
		@Override
		protected void afterCompute(Throwable t) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Does nothing.
		 *
		 * @throws UnsupportedOperationException Cannot be called.
		 */
		@Override
		public void complete(Object rawResult) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Tries to complete all parents.
		 */
		protected void tryCompleteParents() {
			// Completes upward in a loop instead of recursing. One ready parent per level is
			// handled on this thread; the others are forked or submitted by doTryCompleteParents.
			CountedCompleter<?> current = doTryCompleteParents(true);
			CountedCompleter<?> parent = this.multiCompleter;

			while (current != null) {
				// Anything reached here has a pending count of zero. doTryCompleteParents only
				// returns a parent whose count was already zero, and nextComplete only returns a
				// completer whose count is zero.
				assert hasNoPendingCount(current) : assertNoPendingCountException(current);
				if (current instanceof ParentsCompleter) {
					final CountedCompleter<?> next = current.nextComplete();
					if (next != null) {
						((ParentsCompleter) current).doTryCompleteParents(false);
						parent = current;
						current = next;
					} else {
						parent = ((ParentsCompleter) current).multiCompleter;
						current = ((ParentsCompleter) current).doTryCompleteParents(true);
					}
				} else {
					// A plain completer gets onCompletion with the previous one as caller, then
					// nextComplete moves up its chain.
					current.onCompletion(parent);
					parent = current;
					current = current.nextComplete();
				}
			}
		}

		protected boolean hasNoPendingCount(CountedCompleter<?> completer) {
			final int c = completer.getPendingCount();
			return c == 0;
		}

		protected String assertNoPendingCountException(CountedCompleter<?> completer) {
			return "We should only complete a completer with no pending counts (count="
					+ completer.getPendingCount() + "): " + completer;
		}

		/**
		 * Tries to complete the parents.
		 * In particular, attempts to decrement the pending counts of all the parents,
		 * and completes those the counts of which reach zero.
		 * When some parent have their pending count reach zero, one of them is checked
		 * for inline completion.
		 *
		 * @param tryInline Whether it is possible to try to do inline completion or not.
		 *
		 * @return Inline-completable parent, if any, {@code null} otherwise.
		 */
		protected CountedCompleter<?> doTryCompleteParents(boolean tryInline) {
			// The list is swapped with null atomically, so only one caller ever decrements these
			// parents. Afterwards an in-flight add completes its parent directly and an in-flight
			// remove returns false.
			List<CancellableCountedCompleter<?>> completers = getParentsToComplete(this);
			final int numCompleters = completers != null ? completers.size() : 0;
			if (numCompleters <= 0) {
				return null;
			}

			CancellableCountedCompleter<?> inlineCompleter = null;
			// decrementPendingCountUnlessZero returns the count before the call, so 0 means this
			// was the last outstanding child. For a parent with count 1 and two multi children,
			// the first completion lowers it to 0 and the second completes it. Walking backwards
			// makes the last ready parent in the list the inline candidate.
			for (int i = numCompleters-1; i >= 0; --i) {
				final CancellableCountedCompleter<?> c = completers.get(i);
				if (c.decrementPendingCountUnlessZero() == 0) {
					final int parentTaskPoolId = c.getPreferredCompletionPoolId();
					final ForkJoinPool parentTaskPool = this.multiCompleter.poolSelector.apply(parentTaskPoolId);
					// A parent completes in the pool picked from its preferred pool id. In the
					// current pool it is returned for inline completion or forked; otherwise,
					// including off any pool thread, it is submitted to that pool.
					if (ForkJoinTask.getPool() == parentTaskPool) {
						if (tryInline && inlineCompleter == null) {
							inlineCompleter = c;
						}
						else {
							new SingleParentCompleter(c, this.multiCompleter).fork();
						}
					}
					else {
						parentTaskPool.submit(new SingleParentCompleter(c, this.multiCompleter));
					}
				}
			}

			return inlineCompleter;
		}

		@Override
		public void onRegularCompletion(CountedCompleter<?> caller) {
			tryCompleteParents();
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			// Parents are completed even when the multi completer fails.
			tryCompleteParents();
			return super.onExceptionalCompletion(ex, caller);
		}

		/**
		 * Adds a new multi completer.
		 *
		 * @param multiCompleter Multi completer in which this is referenced.
		 */
		protected void setMultiCompleter(MultiCancellableCountedCompleter<?> multiCompleter) {
			this.multiCompleter = multiCompleter;
		}

		protected void checkCanAddParent() {
			// A ParentsCompleter built without a completer refuses added parents.
			if (getCompleter() == null) {
				throw new IllegalStateException("Adding a completer to a multi that does not have a parent might induce deadlocks.");
			}
		}

		/**
		 * Adds a parent to this parents completer.
		 *
		 * @param completer Parent
		 */
		public synchronized void addParent(CancellableCountedCompleter<?> completer) {
			checkCanAddParent();
			this.completers.add(completer);
		}

		/**
		 * Adds a parent to this parents completer.
		 * If the parents have already been completed, the new parent is completed immediately.
		 *
		 * @param completer Parent
		 */
		public synchronized void addInFlightParent(CancellableCountedCompleter<?> completer) {
			checkCanAddParent();

			// The copy and compare-and-set guard against getParentsToComplete, which does not take
			// this lock. If its swap to null won, the new parent is completed right away.
			for (;;) {
				List<CancellableCountedCompleter<?>> oldCompleters = this.completers;
				if (hasCompleted(oldCompleters)) {
					// Both listeners have already completed.
					// We complete immediately the new one.
					new SingleParentCompleter(completer, multiCompleter).compute();
					break;
				}

				List<CancellableCountedCompleter<?>> newCompleters = new ArrayList<>(oldCompleters);
				newCompleters.add(completer);

				boolean success = casCompleters(this, oldCompleters, newCompleters);
				if (success) {
					break;
				}
			}
		}

		/**
		 * Removes a parent from this parents completer.
		 *
		 * @param completer Parent
		 * @throws IllegalArgumentException if the parent is not known
		 */
		public synchronized void removeParent(CancellableCountedCompleter<?> completer) {
			if (!this.completers.remove(completer)) {
				throw new IllegalArgumentException("Cannot remove unknown parent completer: " + completer);
			}
		}

		/**
		 * Removes a parent from this parents completer.
		 *
		 * @param completer Parent to remove
		 * @return Whether the completer has been removed from the parents before it already finished running.
		 */
		public synchronized boolean removeInFlightParent(CancellableCountedCompleter<?> completer) {
			for (;;) {
				List<CancellableCountedCompleter<?>> oldCompleters = this.completers;
				if (hasCompleted(oldCompleters)) {
					// The parents have already been completed.
					return false;
				}

				List<CancellableCountedCompleter<?>> newCompleters = new ArrayList<>(oldCompleters);
				boolean removed = newCompleters.remove(completer);

				// An unknown parent returns false and leaves the list unchanged.
				if (!removed) {
					return false;
				}

				boolean success = casCompleters(this, oldCompleters, newCompleters);
				if (success) {
					return true;
				}
			}
		}

		/**
		 * Checks whether the parents have already been taken for completion.
		 *
		 * @param completers List to test
		 * @return {@code true} iff the list of parents has already been taken
		 */
		protected static final <C extends CountedCompleter<?>> boolean hasCompleted(List<C> completers) {
			return completers == null;
		}

		/**
		 * @return The list of parents of this parents completer if it is still in use,
		 *         {@code null} if it has already executed.
		 */
		public List<CancellableCountedCompleter<?>> getParents() {
			final List<CancellableCountedCompleter<?>> c = this.completers;
			if (c == null) {
				return null;
			}
			// This is a read-only view of the live list, so in-place changes by addParent and
			// removeParent show through it.
			return Collections.unmodifiableList(c);
		}

		/**
		 * @return The current number of parents of this completer.
		 */
		public int getNumberOfParents() {
			final List<CancellableCountedCompleter<?>> c = this.completers;
			if (c == null) {
				// 0 is returned both when there are no parents and after they were taken.
				return 0;
			}
			return c.size();
		}
	}

	/**
	 * Completer draining the {@link MultiCancellableCountedCompleter}.
	 */
	protected static class SingleParentCompleter extends CancellableCountedCompleter<Object> {

		private static final long serialVersionUID = 1L;

		/** Multi completer in which this is referenced. */
		protected final MultiCancellableCountedCompleter<?> multiCompleter;

		/**
		 * Builds a new completer.
		 *
		 * @param completer Completer to run.
		 * @param parent Parent
		 */
		public SingleParentCompleter(CountedCompleter<?> completer, MultiCancellableCountedCompleter<?> parent) {
			// The given completer is the one notified once this task completes; it runs no work of
			// its own.
			super(completer);
			this.multiCompleter = parent;
		}

		public MultiCancellableCountedCompleter<?> getMultiCompleter() {
			return this.multiCompleter;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Nothing to do
		}

		@Override
		public String toString() {
			return "MCCC.Completer [multiCompleter=" + this.multiCompleter + "]";
		}
	}

	/** Instance of unsafe. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** Reflexion offsets for the field {@code completers} in {@link ParentsCompleter}. */
	protected static final long parentsCompleter_completersOffset = UnsafeUtil.getFieldOffset(ParentsCompleter.class, "completers");

	protected static final boolean casCompleters(ParentsCompleter parentsCompleter, List<CancellableCountedCompleter<?>> expected, List<CancellableCountedCompleter<?>> updated) {
		// Atomic replacement of the volatile completers field of the given ParentsCompleter.
		return UNSAFE.compareAndSwapObject(parentsCompleter, parentsCompleter_completersOffset, expected, updated);
	}

	protected static final List<CancellableCountedCompleter<?>> getParentsToComplete(ParentsCompleter parentsCompleter) {
		List<CancellableCountedCompleter<?>> completers;
		// Retries until the swap to null succeeds and returns the list that was current at that
		// moment. A second call swaps null for null and returns null.
		while (!casCompleters(parentsCompleter, completers = parentsCompleter.completers, null)
				) {}
		return completers;
	}

}
