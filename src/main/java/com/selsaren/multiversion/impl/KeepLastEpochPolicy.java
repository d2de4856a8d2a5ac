package com.selsaren.multiversion.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.QfsThreadPool;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Policy used to decide which epoch to release based on time and number of epochs between the
 * current epoch and the one to release/discard.
 */
public class KeepLastEpochPolicy extends ADefaultEpochPolicy {

	/** The class logger */
	static final Logger LOGGER = Logger.getLogger(KeepLastEpochPolicy.class.getName());

	/** Prevents concurrent releases on the same history. */
	protected final ConcurrentMap<ReleaseKey, ReleaseTask> releaseTasks = new ConcurrentHashMap<>();

	/** Min number of epoch to keep before trying to releasing. */
	protected int numberEpochsToKeep;
	/** Time to keep (in ms) before starting to release. */
	protected long timeToKeepBeforeReleasing;
	/** Time to keep (in ms) before trying to physically discard a released epoch. */
	protected final long timeToKeepReleasedEpochs;

	/**
	 * Default policy: keeps track of all not released epochs and release epochs older than the last
	 * `numberEpochsToKeep` commits.
	 */
	public KeepLastEpochPolicy() {
		// Defaults to keeping one epoch, with no time condition on release and no forced discard.
		this(1, null, null);
	}

	/**
	 * Default policy: keeps track of all not released epochs and discards released epochs older
	 * than `timeToKeepReleasedEpochs`.
	 */
	public KeepLastEpochPolicy(Duration timeToKeepReleasedEpochs) {
		this(1, null, timeToKeepReleasedEpochs);
	}

	/**
	 * @param numberEpochsToKeep Number of epochs to keep before attempting to release. For
	 *     instance, if this value is 5, upon the discovery of the 5th epoch, {@link
	 *     IEpochHistory#releaseEpochs} and {@link IEpochHistory#compress()} will be called.
	 * @param timeToKeepBeforeReleasing Time to keep unreleased epochs in the history, ie in
	 *     memory. The timestamp attribute of epochs is used as reference.
	 * @param timeToKeepReleasedEpochs Time to keep before trying to
	 *     physically discard a released epoch.
	 */
	public KeepLastEpochPolicy(
			int numberEpochsToKeep,
			Duration timeToKeepBeforeReleasing,
			Duration timeToKeepReleasedEpochs) {
		this.numberEpochsToKeep = numberEpochsToKeep;

		// Long.MIN_VALUE makes the time test in shouldRelease always pass, so a null duration
		// leaves release gated only by the epoch count.
		this.timeToKeepBeforeReleasing =
				timeToKeepBeforeReleasing == null
						? Long.MIN_VALUE
						: timeToKeepBeforeReleasing.toMillis();

		// Long.MIN_VALUE is negative, so a null duration disables forced discard in both
		// shouldForceDiscard and exec.
		this.timeToKeepReleasedEpochs =
				timeToKeepReleasedEpochs == null
						? Long.MIN_VALUE
						: timeToKeepReleasedEpochs.toMillis();
	}

	/**
	 * Sets the minimum number of epochs to keep to decide if an epoch can be released.
	 *
	 * @param epochToKeep the number of epochs. Must be superior or equal to 1.
	 * @return this instance
	 * @throws IllegalArgumentException if <code>epochToKeep</code> is < 1.
	 */
	public KeepLastEpochPolicy setEpochsToKeep(final int epochToKeep) throws IllegalArgumentException {
		// The constructor applies no such check, so only this setter enforces the minimum of one.
		if (epochToKeep < 1) {
			throw new IllegalArgumentException("Must keep at least one epoch.");
		} else {
			this.numberEpochsToKeep = epochToKeep;
		}

		return this;
	}

	/**
	 * Sets the amount of time to keep epochs before releasing them.
	 *
	 * @param timeToKeep the time to keep
	 * @return this instance
	 * @throws IllegalArgumentException if <code>timeToKeep</code> is <code>null</code>.
	 */
	public KeepLastEpochPolicy setTimeToKeep(final Duration timeToKeep) throws IllegalArgumentException {
		if (timeToKeep == null) {
			throw new IllegalArgumentException();
		} else {
			// Sub-millisecond parts are truncated, and Duration.toMillis throws
			// ArithmeticException when the value does not fit in a long.
			this.timeToKeepBeforeReleasing = timeToKeep.toMillis();
		}
		return this;
	}

	/**
	 * When a commit happens, we decide if we should release the previous epochs.
	 */
	@Override
	public void onCommit(IEpoch epoch, IEpochHistory history) {
		ReleaseKey releaseKey = new ReleaseKey(epoch.getBranch(), history);
		ReleaseTask releaseTask = this.releaseTasks.get(releaseKey);
		// Only one task is registered per branch and history. A registered task absorbs the newer
		// epoch, or chains a successor if it has already run.
		if (releaseTask == null || !releaseTask.tryUpdate(epoch)) {
			ReleaseTask newReleaseTask = new ReleaseTask(epoch, history);
			this.releaseTasks.put(releaseKey, newReleaseTask);
			newReleaseTask.trySubmit();
		}
	}

	/**
	 * Will block until release is done and then return.
	 *
	 * @param branch branch of the last commited epoch.
	 */
	@SuppressWarnings("deprecation")
	protected void awaitRelease(String branch, IEpochHistory history, int timeout, TimeUnit unit)
			throws InterruptedException {
		ReleaseTask rt = this.releaseTasks.get(new ReleaseKey(branch, history));
		if (rt != null) {
			try {
				// Waits only for the task registered at call time. A failure or timeout is
				// rethrown unchecked.
				rt.get(timeout, unit);
			} catch (ExecutionException | TimeoutException e) {
				throw new IxdaRoRuntimeException("Failed to wait for task " + rt, e);
			}
		}
	}

	/**
	 * Method called to decide if the epoch should be released.
	 *
	 * @param epoch Epoch to analyse. Was set via a commit.
	 * @param referenceEpoch Last commited epoch on the given history.
	 */
	protected boolean shouldRelease(IEpoch epoch, IEpoch referenceEpoch) {
		// Both conditions must hold. With numberEpochsToKeep 5 and a reference id of 12, epoch 7
		// is released (12 - 7 = 5) and epoch 8 is kept.
		return (referenceEpoch.getId() - epoch.getId()) >= this.numberEpochsToKeep
				&& referenceEpoch.getTimestamp() - epoch.getTimestamp() >= this.timeToKeepBeforeReleasing;
	}

	protected boolean shouldForceDiscard(IHistoryNode historyNode, IEpoch referenceEpoch) {
		// The sign check is needed because Long.MIN_VALUE would otherwise make the second test
		// always true.
		return timeToKeepReleasedEpochs >= 0
		&& referenceEpoch.getTimestamp() - historyNode.getReleaseTimestamp() >= timeToKeepReleasedEpochs;
	}

	/**
	 * Always compress after release task ended. Might be a bit slower but more reliable since we do
	 * not attempt at figuring out if it needed or not.
	 */
	@SuppressWarnings("unused")
	protected boolean shouldCompress(IEpoch epoch) {
		return true;
	}

	public KeepLastEpochPolicy setInvokeInterval(long invokeInterval) {
		this.invokeInterval = invokeInterval;
		return this;
	}

	public KeepLastEpochPolicy setDiscardAtCommit(boolean doDiscard) {
		this.discardAtCommit = doDiscard;
		return this;
	}

	public KeepLastEpochPolicy setDiscardTriggeredByGc(boolean doDiscard) {
		this.discardTriggeredByGc = doDiscard;
		return this;
	}

	/**
	 * Identifies the release task slot for one branch of one history. Histories are compared with
	 * their own equals.
	 */
	protected static class ReleaseKey {
		protected final String branch;
		protected final IEpochHistory history;

		public ReleaseKey(String branch, IEpochHistory history) {
			super();
			this.branch = branch;
			this.history = history;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.branch == null) ? 0 : this.branch.hashCode());
			result = prime * result + ((this.history == null) ? 0 : this.history.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ReleaseKey other = (ReleaseKey) obj;
			if (this.branch == null) {
				if (other.branch != null) {
					return false;
				}
			} else if (!this.branch.equals(other.branch)) {
				return false;
			}
			if (this.history == null) {
				if (other.history != null) {
					return false;
				}
			} else if (!this.history.equals(other.history)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Task. Release, discard and compress.
	 */
	protected class ReleaseTask extends ForkJoinTask<Void> {

		private static final long serialVersionUID = 555L;

		/** History to release. */
		protected final IEpochHistory history;

		/** Guards the currentEpoch reference and the thrownDuringExec reference. */
		protected final ReentrantLock lock = new ReentrantLock();

		/** Guards the trySubmit() method, so that it can only be submitted once. */
		protected final AtomicBoolean hasBeenSubmitted = new AtomicBoolean(false);

		/** Set to true after the exec() method has been executed. Modified inside the lock. */
		protected final AtomicBoolean hasRun = new AtomicBoolean(false);

		/**
		 * The epoch to consider when releasing, discarding, compressing. Modified inside the lock.
		 */
		protected IEpoch currentEpoch;

		/**
		 * Always null at beginning. If an exceptions is occured during the task then we fail to update
		 * the current task. Modified inside the lock.
		 */
		protected Throwable thrownDuringExec = null;

		/** Pointer to a potential next task to submit once this one has run. */
		protected volatile ReleaseTask next;

		public ReleaseTask(IEpoch currentEpoch, IEpochHistory history) {
			this.history = history;
			this.currentEpoch = currentEpoch;
		}

		/**
		 * We try to update the currentEpoch. If an exception occurred previously, then the task
		 * can't be updated anymore. If this object has not run yet, then we just update (and return
		 * true). If this object has already run, then the next pointer is set and trySubmit() is
		 * attempted. Method returns true unless an exception is thrown.
		 *
		 * @param currentEpoch currentEpoch
		 */
		public boolean tryUpdate(IEpoch currentEpoch) {

			// tryLock keeps the committing thread from blocking while exec holds the lock. If the
			// lock is busy, a successor task is chained instead.
			if (this.lock.tryLock()) {
				// currentEpoch and thrownDuringExec are only modified inside the lock
				try {
					// The key includes the branch, so a task only ever sees epochs of its own
					// branch.
					assert this.currentEpoch.getBranch().equals(currentEpoch.getBranch()) :
							"The two epochs should be on the same branch: was " + this.currentEpoch.getBranch() + " and " + currentEpoch.getBranch();
					if (!hasRun()) {
						// We did not execute the exec() method yet, so we try to update the epoch with
						// the new value.
						checkCanUpdate();
						this.currentEpoch = currentEpoch;
						return true;
					}
				} finally {
					this.lock.unlock();
				}
			}
			checkCanUpdate();

			// If we reach this point, it means that the task has already been executed.
			// We need to create a new task to handle to new epoch.

			if (this.next != null) {
				assert false : "This code path should never happen. " + this.next;
				// ReleaseTask is already waiting somewhere, forward this call.
				return this.next.tryUpdate(currentEpoch);
			}

			ReleaseKey rk = new ReleaseKey(currentEpoch.getBranch(), history);

			ReleaseTask newRt = new ReleaseTask(currentEpoch, history);

			// next is set before registration so that this task's exec submits the successor once
			// it finishes.
			this.next = newRt;
			KeepLastEpochPolicy.this.releaseTasks.put(rk, newRt);

			// exec may already have passed its check of next. Submitting here covers that case,
			// and the CAS in trySubmit prevents a double submission.
			if (this.hasRun()) {
				// We might lose the task here since, in some rare cases, exec() is still running and
				// might not see the modifications made by this line of code. Thus, the newRt will be
				// lost. Anyway, for a new ReleaseTask to be submitted, the current task must have been
				// submitted to the common pool, and thus, has the responsibility of executing the
				// next task.
				newRt.trySubmit();
			}

			return true;
		}

		protected boolean hasRun() {
			return this.hasRun.get();
		}

		protected boolean trySubmit() {
			// Both exec and tryUpdate may try to submit the same task. The CAS lets only the first
			// one through.
			if (this.hasBeenSubmitted.compareAndSet(false, true)) {
				QfsThreadPool.submitOrFork(QFSPools.commonPool(), this);
				return true;
			}
			return false;
		}

		/**
		 * This method should only be called within a `lock.lock()` block.
		 */
		protected void checkCanUpdate() {
			if (this.thrownDuringExec != null) {
				throw new IxdaRoRuntimeException(
						"An exception occurred during the release or discard of epoch "
								+ this.currentEpoch
								+ " for the version history of "
								+ this.history,
						this.thrownDuringExec);
			}
		}

		@Override
		public Void getRawResult() {
			// The task has no result, so the raw result is always null.
			return null;
		}

		@Override
		protected void setRawResult(Void value) {
			// Any complete(value) call on this task fails.
			throw new IxdaRoRuntimeException(
					"Trying to set a result, while this task returns void");
		}

		@Override
		protected boolean exec() {
			// Holding the lock for the whole run makes concurrent tryUpdate calls fail their
			// tryLock, so currentEpoch cannot change mid-release.
			this.lock.lock();
			// On success, the map entry is removed only if it still maps to this task, so a
			// successor registered meanwhile stays in place.
			try {
				this.history.releaseEpochs(
						this.currentEpoch.getBranch(),
						historyNode -> shouldRelease(historyNode.getEpoch(), this.currentEpoch));
				if(timeToKeepReleasedEpochs >= 0) { // Short-circuit to avoid an useless readLock when no discard is requested
					this.history.forceDiscardEpochs(historyNode -> shouldForceDiscard(historyNode, this.currentEpoch));
				}
				if (shouldCompress(this.currentEpoch)) {
					this.history.compress();
				}
				// If exception is thrown, this task will be considered successfully executed,
				// but the `thrownDuringExec` will stop any future update.
				KeepLastEpochPolicy.this.releaseTasks.remove(
						new ReleaseKey(this.currentEpoch.getBranch(), this.history), this);
			} catch (Throwable t) {
				LOGGER.log(
						Level.SEVERE,
						"An exception occurred during the release, discard or compress of epoch "
								+ this.currentEpoch
								+ " for the version history of "
								+ this.history,
						t);
				// Recording the failure makes every later tryUpdate on this task throw. The
				// rethrow completes the task exceptionally, so get reports an ExecutionException.
				this.thrownDuringExec = t;
				throw t;
			} finally {
				// Do not modify `hasRun` outside the lock.
				this.hasRun.compareAndSet(false, true);
				this.lock.unlock();
				// A successor chained during a failed run must still be submitted.
				if (this.thrownDuringExec != null && this.next != null) {
					this.next.trySubmit();
				}
			}

			// Runs after unlock, and only if the release completed without throwing.
			if (this.next != null) {
				this.next.trySubmit();
			}

			return true;
		}

		@Override
		public String toString() {
			return "ReleaseTask [history="
					+ this.history
					+ ", currentEpoch="
					+ this.currentEpoch
					+ ", lock="
					+ this.lock
					+ ", thrownDuringExec="
					+ this.thrownDuringExec
					+ ", hasBeenSubmitted="
					+ this.hasBeenSubmitted
					+ ", hasRun="
					+ this.hasRun
					+ ", identityHashCode="
					+ System.identityHashCode(this)
					+ ", next="
					+ this.next
					+ "]";
		}

	}
}
