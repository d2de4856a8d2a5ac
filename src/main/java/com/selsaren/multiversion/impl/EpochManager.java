package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.squash.ISquashableVersion;

import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;

import java.lang.ref.ReferenceQueue;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the epochs of the version histories it creates: it records each committed epoch in its root history, applies
 * its {@link IEpochManagementPolicy policy} to it and to each history, and discards the released versions.
 */
public class EpochManager implements IAdvancedEpochManager {

	private static final Logger LOGGER = Logger.getLogger(EpochManager.class.getName());

	/** The identifier of the root history. */
	public static final String ROOT_HISTORY_ID = "Epochs";

	/** The policy deciding which epochs are released. */
	protected final IEpochManagementPolicy policy;

	/** Receives the versions collected by the garbage collector, when they trigger a discard. */
	protected final ReferenceQueue<IVersion> referenceQueue;

	/** The history of the committed epochs. */
	protected final VersionHistory<EpochVersion> rootHistory;

	/** The histories created by this manager, by the identifier of their structure. */
	protected final ConcurrentMap<String, VersionHistory<?>> histories = new ConcurrentHashMap<>();

	/** Runs the policy periodically while the manager is started. */
	protected ScheduledExecutorService scheduler;

	/**
	 * @param policy the policy deciding which epochs are released
	 */
	public EpochManager(final IEpochManagementPolicy policy) {
		this.policy = policy;
		// The queue exists only when the policy asks for it; invokePolicy checks for null.
		this.referenceQueue = policy.discardTriggeredByGc() ? new ReferenceQueue<>() : null;
		this.rootHistory = new VersionHistory<>((IHasId) () -> ROOT_HISTORY_ID, policy, this.referenceQueue, null);
		// The root history starts with the initial epoch, so it is never empty.
		this.rootHistory.record(new EpochVersion(Epoch.INITIAL_EPOCH));
	}

	@Override
	public void onCommit(final IEpoch epoch) {
		// The epoch is recorded in the root history before any history is told of the commit.
		this.rootHistory.record(new EpochVersion(epoch));
		this.rootHistory.onCommit(epoch);
		for (final VersionHistory<?> history : this.histories.values()) {
			history.onCommit(epoch);
		}
		// The discard runs only after every history has seen the commit.
		if (this.policy.discardAtCommit()) {
			discard();
		}
	}

	@Override
	public synchronized void start() {
		// Starting twice keeps the first scheduler.
		if (this.scheduler != null) {
			return;
		}
		this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			// A daemon thread, so the JVM can exit without a stop.
			final Thread thread = new Thread(r, IDENTIFIER);
			thread.setDaemon(true);
			return thread;
		});
		// At least 1 ms, since scheduleWithFixedDelay rejects a delay of zero or less.
		final long interval = Math.max(1, this.policy.getInvokeInterval());
		// A fixed delay means two runs of the policy never overlap.
		this.scheduler.scheduleWithFixedDelay(this::invokePolicy, interval, interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the policy, after a discard if versions were garbage collected.
	 */
	protected void invokePolicy() {
		// A scheduled task that throws is never run again, so failures are logged instead.
		try {
			// This poll already takes one collected version off the queue.
			if (this.referenceQueue != null && this.referenceQueue.poll() != null) {
				while (this.referenceQueue.poll() != null) {
					// Drains the queue: one discard covers all the collected versions
				}
				discard();
			}
			this.policy.invoke(this);
		} catch (final RuntimeException e) {
			LOGGER.log(Level.WARNING, "The epoch management policy failed.", e);
		}
	}

	@Override
	public synchronized boolean isStarted() {
		return this.scheduler != null;
	}

	@Override
	public synchronized void stop() {
		if (this.scheduler != null) {
			// Interrupts a run that is in progress; start can create a new scheduler afterwards.
			this.scheduler.shutdownNow();
			this.scheduler = null;
		}
	}

	@Override
	public void releaseHistory(final String multiVersionId) {
		// Removed before closing, so later events no longer reach it.
		final VersionHistory<?> history = this.histories.remove(multiVersionId);
		if (history != null) {
			history.close();
		}
	}

	@Override
	public void releaseEpochs(final String branch, final long from, final long to) throws IllegalArgumentException {
		// from equal to to is allowed and releases a single epoch.
		if (from > to) {
			throw new IllegalArgumentException("Invalid range of epochs: " + from + " > " + to);
		}
		this.rootHistory.releaseEpochs(branch, from, to);
		for (final VersionHistory<?> history : this.histories.values()) {
			history.releaseEpochs(branch, from, to);
		}
	}

	@Override
	public Set<String> getBranches() {
		// The root history's branches come first; names shared by several histories appear once.
		final Set<String> branches = new LinkedHashSet<>(this.rootHistory.getBranchNames());
		for (final VersionHistory<?> history : this.histories.values()) {
			branches.addAll(history.getBranchNames());
		}
		return branches;
	}

	@Override
	public void releaseBranch(final String branch) {
		// Only histories that know the branch are asked to release it.
		if (this.rootHistory.branches.containsKey(branch)) {
			this.rootHistory.releaseBranch(branch);
		}
		for (final VersionHistory<?> history : this.histories.values()) {
			if (history.branches.containsKey(branch)) {
				history.releaseBranch(branch);
			}
		}
	}

	@Override
	public IVersionHistory<?> getRootHistory() {
		return this.rootHistory;
	}

	@Override
	public Map<String, ? extends IVersionHistory<?>> getHistories() {
		// The live map, not a copy.
		return this.histories;
	}

	@Override
	public <V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(final boolean shadowAware, final IHasId identifier,
			final IVersionLifecycleHandler<V> handler) {
		final VersionHistory<V> history = new VersionHistory<>(identifier, this.policy, this.referenceQueue, handler);
		// A second history with the same identifier replaces the first in the map.
		this.histories.put(identifier.getId(), history);
		return history;
	}

	@Override
	public void discard() {
		// The root history is discarded first, then each created history.
		this.rootHistory.discard();
		for (final VersionHistory<?> history : this.histories.values()) {
			history.discard();
		}
	}

	@Override
	public void forceDiscardEpochs(final Predicate<IHistoryNode> predicate) {
		this.rootHistory.forceDiscardEpochs(predicate);
		for (final VersionHistory<?> history : this.histories.values()) {
			history.forceDiscardEpochs(predicate);
		}
	}

	@Override
	public EpochManager clone() {
		// Shares the policy only: the clone starts with just the initial epoch, no histories and
		// no scheduler.
		return new EpochManager(this.policy);
	}

	/**
	 * The version of the root history: an epoch and nothing else.
	 */
	protected static class EpochVersion implements ISquashableVersion<EpochVersion> {

		/** The epoch. */
		protected final IEpoch epoch;

		protected EpochVersion(final IEpoch epoch) {
			this.epoch = epoch;
		}

		@Override
		public IEpoch getEpoch() {
			return this.epoch;
		}

		@Override
		public void squash(final EpochVersion before, final Set<EpochVersion> forcefullyDiscardedVersions) {
			// An epoch holds no data to merge
		}

		@Override
		public EpochVersion rewrite(final IEpoch toStructure, final IVersionTreeRewriting.IVersionRewriteContext versionTreeRewriting) {
			// Rewriting gives a new version for the target epoch; there is no data to carry over.
			return new EpochVersion(toStructure);
		}

		@Override
		public String toString() {
			return "Epoch " + this.epoch.toHumanString();
		}

	}

}
