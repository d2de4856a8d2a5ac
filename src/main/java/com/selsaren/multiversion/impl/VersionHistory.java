/*
 * Keeps the chain of versions of one multiversion object: the chain starts at head, and each node
 * links to the node before it by getPrevious. Releasing a node drops its strong reference to the
 * version, and the version then stays reachable only through the weak reference. Force-discarding
 * unlinks nodes and squashes the versions they held into the next surviving node. It also records
 * the skipped epochs as discarded ranges, then runs compression. Marks are counted per epoch and
 * block release; removing the last mark performs any release requested meanwhile. Every operation
 * that touches marks, releases, discards or compression runs under the single releaseLock.
 */
package com.selsaren.multiversion.impl;

import com.selsaren.jmx.JmxOperation;
import com.selsaren.memory.ICompressible;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNodeExecutor;
import com.selsaren.util.IRangeUnion;
import com.selsaren.util.impl.QfsConcurrency;
import com.selsaren.util.impl.RangeUnion;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;

import gnu.trove.set.hash.TLongHashSet;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see IVersionHistory
 */
public class VersionHistory<V extends ISquashableVersion<V>> extends ALinkedVersionHistory<V, VersionNode<V>> {

	protected static final Logger LOGGER = Logger.getLogger(VersionHistory.class.getName());

	/**
	 * Ranges of epochs that have been discarded.
	 */
	protected final IRangeUnion discardedEpochs;

	/** Stores all marked epochs and the number of times they have been marked. */
	protected final Map<Long, EpochMarkingInfo> markedEpochs;

	/**
	 * Notified of each non-shadow commit, and supplies the thread count and thread pool used by
	 * compression.
	 */
	protected final IEpochManagementPolicy policy;

	/** Garbage collected versions go in this queue */
	protected final ReferenceQueue<IVersion> referenceQueue;

	/**
	 * May be null; every use in this class is guarded by a null check.
	 */
	protected final IEpochManager.IVersionLifecycleHandler<V> versionLifecycleHandler;

	/** A lock that should surround every release, and compression */
	protected final ReentrantLock releaseLock = new ReentrantLock();
	
	/**
	 * Uses a keep-all policy and has no reference queue, so nodes are never enqueued when their
	 * versions are collected, and there is no lifecycle handler.
	 */
	public VersionHistory(IMultiVersion multiVersion) {
		this(multiVersion, new KeepAllEpochPolicy(), null, null);
	}
	
	public VersionHistory(Object multiVersion, IEpochManagementPolicy policy, ReferenceQueue<IVersion> referenceQueue, IEpochManager.IVersionLifecycleHandler<V> versionLifecycleHandler) {
		super(multiVersion);
		this.policy = policy;
		this.referenceQueue = referenceQueue;
		this.discardedEpochs = new RangeUnion();
		// A plain HashMap: each access in this class happens while releaseLock is held, either
		// directly or through a caller that holds it.
		this.markedEpochs = new HashMap<>();
		this.versionLifecycleHandler = versionLifecycleHandler;
	}

	@Override
	public void onCommit(IEpoch epoch) {
		// Shadow epochs are never reported to the policy.
		if(!epoch.isShadow())
			this.policy.onCommit(epoch, this);
	}

	@Override
	public void discard() {
		this.releaseLock.lock();
		try {
			// The predicate is always false, so no node is cleared. The walk still splices out
			// nodes whose versions were garbage collected, squashing across those gaps.
			this.forceDiscardEpochs(e -> false);
		} finally {
			this.releaseLock.unlock();
		}
	}
	
	@Override
	protected void discard(VersionNode<V> node) {
		this.releaseLock.lock();
		try {
			// Uses the weak referent, so the handler hears only about a version that is still
			// reachable.
			final V version = node.get();
			if (version != null && this.versionLifecycleHandler != null) {
				this.versionLifecycleHandler.onDiscard(version);
			}
		} finally {
			this.releaseLock.unlock();
		}
	}
	

	@Override
	public void forceDiscardEpochs(Predicate<IHistoryNode> predicate) {
		// Restricts force-discarding to nodes that were already released; the unsafe variant
		// applies the predicate without that check.
		unsafeForceDiscardEpochs(e -> e.isReleased() && predicate.test(e));
	}
	
	protected void unsafeForceDiscardEpochs(Predicate<IHistoryNode> predicate) {
		this.releaseLock.lock();
		try {
			/*
			Versions are stored in a chain. To delete intermediate versions, we use a currentAliveNode-prevNode-prevPrevNode chain,
			and we check if prevNode should be deleted. If yes, we squash prevV inside currentAliveV, and discards prevV.
			If not, we currentAliveNode = prevNode and currentAliveV = prevV.
			*/
			VersionNode<V> currentAliveNode = head;

			// Empty history: there is nothing to walk, and no compression runs.
			if (null == currentAliveNode) return;

			final Set<V> forceDestroyedVersions = new HashSet<>();
			VersionNode<V> previousNode = currentAliveNode;
			V currentAliveVersion = currentAliveNode.getVersion();
			V previousVersion = null;
			boolean changed = false;
			
			// Example: the chain is 10 -> 9 -> 8 -> 7, and 9 and 8 match. Both are cleared and
			// collected. At 7, node 10's previous is still 9, so version 10 squashes 7 with {v9,
			// v8}. Node 10 is then linked to 7, range [8,9] is recorded as discarded, and 7
			// becomes the alive node.
			do {
				previousNode = previousNode.getPrevious();
				
				// skip nodes whose version has been garbage collected
				if(null != previousNode && null == (previousVersion = previousNode.get())) {
					continue;
				}
				
				if (null != previousNode && predicate.test(previousNode.getHistoryNode())) {
					previousNode.clear();
					forceDestroyedVersions.add(previousVersion);
					previousVersion = null; // just in case
				}
				else {
					// A mismatch means removed or collected nodes sit between the alive node and
					// previousNode. At the end of the chain previousNode is null, so removed tail
					// nodes are squashed against a null previous version.
					if (currentAliveNode.getPrevious() != previousNode) {
						// The set is handed to squash, and every version it holds afterwards is
						// reported to the handler. It is then emptied so the next gap starts
						// fresh.
						currentAliveVersion.squash(previousVersion, forceDestroyedVersions);

						if (this.versionLifecycleHandler != null) {
							forceDestroyedVersions.forEach(this.versionLifecycleHandler::onDiscard);
						}
						forceDestroyedVersions.clear();
						
						currentAliveNode.setPrevious(previousNode);

						assert SquashUtil.getEpoch(previousVersion) + 1 <= currentAliveVersion.getEpochId() - 1 : "prevV = " + previousVersion + ", currentAliveVersion = " + currentAliveVersion;
						discardedEpochs.merge(new IRangeUnion.Range(SquashUtil.getEpoch(previousVersion) + 1, currentAliveVersion.getEpochId() - 1));
						changed = true;
					}
					currentAliveNode = previousNode;
					currentAliveVersion = previousVersion;
				}
			} while (previousNode != null);
			// Compresses only if at least one splice happened: first a delete-only pass, then a
			// full pass.
			if (changed) {
				compress(true);
				compress(false);
			}
		} finally {
			this.releaseLock.unlock();
		}
	}

	@Override
	public void compress()
	{
		this.compress(false);
	}
	
	protected void compress(boolean deleteOnly)
	{
		// Compression is a no-op unless the multiversion object is compressible.
		if(!(this.multiVersion instanceof ICompressible))
			return;
		final ICompressible compressible = (ICompressible)this.multiVersion;
		
		// Both the completion and the exception callback count the latch down, so the wait below
		// ends on either outcome.
		final CountDownLatch compressed = new CountDownLatch(1);
		final Runnable onCompressCompletion = () -> {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Version history of " + multiVersion.toString() + " discarded ranges " + this.discardedEpochs + ".");
			}
			compressed.countDown();
		};
		final Consumer<Throwable> onCompressException = t -> {
				LOGGER.log(Level.SEVERE, "At least one compression task failed to run", t);
				compressed.countDown();
			};
		// releaseLock is reentrant, so this also works when called from unsafeForceDiscardEpochs,
		// which already holds it.
		QfsConcurrency.lockCompensating(this.releaseLock);
		try
		{
			// Execute all compression tasks and block as we do not want to release & compress at the same time
			final ATasksPerNumaNode tasks = compressible.compress(deleteOnly);
			new TasksPerNumaNodeExecutor(null, tasks)
				.setMaxThreadsPerPool(this.policy.getCompressionThreadCount())
				.setThreadPoolSelector(this.policy.getCompressionThreadPool())
				.setOnCompletion(onCompressCompletion)
				.setOnException(onCompressException)
				.compute();
	
			// A ManagedBlocker lets a ForkJoinPool add a worker while this thread waits.
			// isReleasable lets it skip blocking when the tasks have already finished.
			final ForkJoinPool.ManagedBlocker blocker = new ForkJoinPool.ManagedBlocker() {
				@Override
				public boolean block() throws InterruptedException {
					compressed.await();
					return true;
				}
				
				@Override
				public boolean isReleasable() {
					return compressed.getCount() == 0;
				}
			};
			QfsConcurrency.managedBlock(blocker);
		}
		finally {
			this.releaseLock.unlock();
		}		
	}

	@Override
	protected VersionNode<V> createNode(V v, VersionNode<V> previousNode, String parentBranch) {
		// The node is registered with referenceQueue, which is null under the one-argument
		// constructor.
		return new VersionNode<>(previousNode, v, parentBranch, this.referenceQueue);
	}

	@Override
	public IRangeUnion getDiscardedRanges() {
		// Returns the live internal union, so callers see later merges.
		return this.discardedEpochs;
	}
	
	protected V findExact(long epochId, boolean allowShadow) {
		return this.findFirst(n -> epochId == n.getEpoch().getId(), allowShadow);
	}
	
	protected boolean exactMatch(long epochId, boolean allowShadow) {
		final boolean exactMatch = null != this.findExact(epochId, allowShadow);
		// The warning is logged only for a lookup that allows shadows. markEpoch's first lookup
		// excludes them, so a miss there is silent.
		if(!exactMatch && allowShadow) {
			LOGGER.log(Level.WARNING, "There is no version of " + getMultiVersionId() + " at the epoch " + epochId);
			return false;
		}
		return exactMatch;
	}
	
	@Override
	public void markEpoch(long epoch) throws IllegalArgumentException, AbandonedEpochException {
		this.releaseLock.lock();
		try {
			// No non-shadow version at this epoch: if a shadow one exists, marking is refused with
			// IllegalStateException, otherwise the epoch counts as abandoned.
			if(!exactMatch(epoch, false)) {
				if(exactMatch(epoch, true))
					throw new IllegalStateException("Cannot mark the version at epoch " + epoch + " because it is a shadow version.");
				throw new AbandonedEpochException(String.valueOf(epoch));
			}

			// A new info already counts one mark, so only repeated marks increment.
			EpochMarkingInfo times = this.markedEpochs.get(epoch);
			if(null == times) {
				this.markedEpochs.put(epoch,  new EpochMarkingInfo());
			}
			else 
				times.numberMarks++;
		} finally {
			this.releaseLock.unlock();
		}
	}
	
	@Override
	public void unmarkEpoch(long epoch) {
		QfsConcurrency.lockCompensating(this.releaseLock);
		try {
			final EpochMarkingInfo times = this.markedEpochs.get(epoch);
			if(null == times) {
				LOGGER.log(Level.WARNING, "The version of " + this.getMultiVersionId() + " at the epoch " + epoch + " was not marked. Marked epochs are: " + this.markedEpochs);
				return;
			}
			// Removing the last mark releases the epoch only if a release was attempted while it
			// was marked. That release goes through the public releaseEpochs, which reacquires the
			// lock reentrantly and clamps the range.
			if(times.numberMarks == 1) {
				this.markedEpochs.remove(epoch);
				if(times.releaseWanted) {
					this.releaseEpochs(this.findExact(epoch, true).getEpoch().getBranch(), epoch, epoch);
				}
			}
			else 
				times.numberMarks--;
		} finally {
			this.releaseLock.unlock();
		}
	}

	@Override
	public IEpoch markHead(String branch) {
		this.releaseLock.lock();
		try {
			// The lock is held from reading the head to marking it, so no lock-holding release can
			// free that epoch in between.
			final IEpoch headEpoch = this.getHead(branch).getEpoch();
			this.markEpoch(headEpoch.getId());
			return headEpoch;
		}
		finally {
			this.releaseLock.unlock();
		}
	}
	
	@Override
	protected void branchCreated(String branch) {
		if (this.versionLifecycleHandler != null) {
			this.versionLifecycleHandler.branchCreated(branch);
		}
	}
	
	@Override
	protected void branchReleased(String branch) {
		if (this.versionLifecycleHandler != null) {
			this.versionLifecycleHandler.branchReleased(branch);
		}
	}
	
	/**
	 * Returns null for an unknown branch, and both releaseEpochs overloads then return without
	 * doing anything.
	 */
	protected IBranchInfo sanityCheck(String branch) {
		if(null == branch)
			throw new NullPointerException("The branch parameter cannot be null.");
		return this.branches.get(branch);
	}
	
	/**
	 * False for null, for epoch 0 and for shadow epochs.
	 */
	public static boolean shouldUseMarking(IVersion v) {
		return null != v && 0 != v.getEpochId() && !v.getEpoch().isShadow();
	}

	@SuppressWarnings("deprecation")
	protected void safeReleaseEpochs(IBranchInfo info, long from, long to, Predicate<IHistoryNode> p) {
		// exclude the previous version on master branch, which may be the first version on a branch
		final long maxAllowedTo = IEpoch.MASTER_BRANCH_NAME.equals(info.getName()) ? info.getHead() - 1 : Math.min(info.getEnd(), this.getCurrentEpoch() - 1);
		final long toEpoch = Math.min(to, maxAllowedTo);
		final long fromEpoch = Math.max(from, info.getStart());

		this.releaseEpochs(info, fromEpoch, toEpoch, p);
	}

	@Override
	public void releaseEpochs(String branch, long from, long to) {
		this.releaseLock.lock();
		try {
			final IBranchInfo info = this.sanityCheck(branch);
			if(null == info)
				return;
			this.safeReleaseEpochs(info, from, to, null);
		} finally {
			this.releaseLock.unlock();
		}
	}
	
	@Override
	public void releaseEpochs(String branch, Predicate<IHistoryNode> p) {
		this.releaseLock.lock();
		try {
			final IBranchInfo info = this.sanityCheck(branch);
			if(null == info)
				return;
			// The predicate variant covers the branch's full range but is still clamped by
			// safeReleaseEpochs.
			this.safeReleaseEpochs(info, info.getStart(), info.getEnd(), p);
		} finally {
			this.releaseLock.unlock();
		}
	}
	
	protected void releaseEpochs(IBranchInfo info, long from, long to, Predicate<IHistoryNode> p) {
		// Mirrors the clamp: on master, the head epoch must never be released.
		assert(!info.getName().equals(IEpoch.MASTER_BRANCH_NAME) || to < info.getHead()): to;
		
		final String branch = info.getName();
		
		final List<IRangeUnion.Range> releasedEpochRanges = new ArrayList<>();
		// AtomicLong serves as a mutable holder inside the lambda, and -1 means no run is open.
		// The first released epoch of a run sets both ends, and each later one moves rangeFrom.
		final AtomicLong rangeTo = new AtomicLong(-1);
		final AtomicLong rangeFrom = new AtomicLong(-1);
		
		this.forEachNode(n -> {
			final V v = n.getVersion();
			// If the version has already been released or GCCed, don't release it but don't break either
			if (v == null) return true;
			
			final IEpoch epoch = v.getEpoch();
			// A node from another branch, or a non-shadow node rejected by the predicate, closes
			// the current run. Shadow nodes ignore the predicate.
			if(!EpochUtil.belongsTo(epoch, branch) || (!epoch.isShadow() && p != null && !p.test(n.getHistoryNode()))) {
				if (rangeFrom.get() != -1 && rangeTo.get() != -1) {
					releasedEpochRanges.add(new IRangeUnion.Range(rangeFrom.getAndSet(-1), rangeTo.getAndSet(-1)));
				}
				return true;
			}

			final long epochId = epoch.getId();
			// A marked epoch is not released but flagged, so unmarkEpoch releases it when its last
			// mark goes.
			if(!this.markedEpochs.containsKey(epochId)) {
				this.release(n);
				if (rangeTo.get() == -1) {
					rangeTo.set(epochId);
					rangeFrom.set(epochId);
				}
				else {
					rangeFrom.set(epochId);
				}
			}
			else {
				this.markedEpochs.get(epochId).releaseWanted = true;
			}
			return true;
		}, from, to, true);
		// Add last range
		if (rangeFrom.get() != -1 && rangeTo.get() != -1) {
			releasedEpochRanges.add(new IRangeUnion.Range(rangeFrom.getAndSet(-1), rangeTo.getAndSet(-1)));
		}

		// sanity check before deleting indices
		if(!IEpoch.MASTER_BRANCH_NAME.equals(branch) && null == this.findFirst(new BranchPredicate(branch), true))
			if(this.branches.remove(branch, info)){branchReleased(branch); return;}

	}
	
	@Override
	protected void release(VersionNode<V> node) {
		// releaseVersion drops the strong reference and stamps the release time once. The weak
		// reference remains, so the version can still be read via get() until it is collected.
		this.releaseLock.lock();
		try {
			V version = node.getVersion();
			if (version != null) {
				node.releaseVersion();

				if(this.versionLifecycleHandler != null) {
					this.versionLifecycleHandler.afterRelease(version);
				}
			}
		} finally {
			this.releaseLock.unlock();
		}
	}
	
	@Override
	public void close() {		
		this.releaseLock.lock();
		try {
			// Closing under the lock keeps it from overlapping a release, discard or compression.
			super.close();
		} finally {
			this.releaseLock.unlock();
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////// JMX 						 ////////////////////////////
	///////////////////////////////////////////////////////////////////////////

		@JmxOperation(
			name= "markLatestEpoch",
			desc= "Marks the latest epoch (on the master branch) to prevent it from being released.",
			params= {})
		public String jmxMarkLatestEpoch() {
			markHead();
			return this.getEpochsUsage();
		}

		@JmxOperation(
			name= "markLatestEpochOnBranch",
			desc= "Marks the latest epoch of a given branch to prevent it from being released.",
			params= "branch")
		public String jmxMarkLatestEpochOnBranch(String branch) 
		{
			markHead(branch);
			return this.getEpochsUsage();
		}

		@JmxOperation(
			name= "markEpoch",
			desc= "Marks an epoch to prevent it from being released.",
			params= "epoch")
		public String jmxMarkEpoch(long epoch) 
		{
			this.markEpoch(epoch);
			return this.getEpochsUsage();
		}
		
		@JmxOperation(
			name= "unmarkEpoch",
			desc= "Unmarks a marked epoch to releases it.",
			params= "epoch")
		public String jmxUnmarkEpoch(long epoch) 
		{
			this.unmarkEpoch(epoch);
			return getEpochsUsage();
		}
		
		@JmxOperation(
			name= "releaseEpochs",
			desc= "Releases a range of epochs (inclusive).",
			params= {"branch", "from", "to"})
		public String jmxReleaseEpochs(String branch, long from, long to) 
		{
			this.releaseEpochs(branch, from, to);
			return getEpochsUsage();
		}
		@JmxOperation(
			name= "discard",
			desc= "Cleans up resources that are only reachable by versions that do not exist anymore.",
			params= {})
		public String jmxDiscard() {
			this.discard();
			return this.getEpochsUsage();
		}
		
		@JmxOperation(
				desc= "Get some statistics about released and discarded epochs.",
				params= {})
		public String getEpochsUsage() {
			final StringBuilder sb = new StringBuilder();
			enrichJmxMessage(sb);
			return sb.toString();
		}
		
		@JmxOperation(
				name= "foreceDiscardEpochs",
				desc= "Cleans up resources of the given versions, even if they are in use. "
						+ "Supported format for epochs are singles epochs and ranges:"
						+ "for example 0,1,2,3 or 0-12 or 0-3,12-15",
				params= "epochs")
		public String jmxForceDiscardEpochs(String epochs) {
			// Parses single epochs and ranges into a set. Because of forceDiscardEpochs, only
			// nodes that are already released among them are discarded.
			final TLongHashSet discarded = new TLongHashSet(IEpoch.parseVersionsRanges(epochs));
			this.forceDiscardEpochs(n -> discarded.contains(n.getEpoch().getId()));
			return this.getEpochsUsage();
		}
		
		public void enrichJmxMessage(StringBuilder sb) 
		{
			sb.append(System.lineSeparator());
			sb.append(this.multiVersion.toString());
			sb.append(System.lineSeparator());
			sb.append("----------Released Epochs   : ");
			sb.append(this.getReleasedEpochs());
			sb.append(System.lineSeparator());
			sb.append("----------Discarded Epochs  : ");
			sb.append(this.getDiscardedRanges());
			sb.append(System.lineSeparator());
			sb.append("----------Latest epoch      : ");
			// The latest epoch is printed with its branch name.
			final IEpoch ep = this.getMostRecentVersion().getEpoch();
			
			sb.append(ep.getId()).append(" (").append(ep.getBranch()).append(")");
						
			// Show marked epochs timestamps
			this.releaseLock.lock();
			try {
				if (!this.markedEpochs.isEmpty()) {
					sb.append(System.lineSeparator());
					sb.append(System.lineSeparator());
					final TableBuilder tb = new TableBuilder();
					tb.startTable(new int[] {30, 40, 70});
					tb.addCenteredCell("Marked epochs ");
					tb.addCells(ITableBuilder.Orientation.LEFT, "EpochId", "Time", "UTC Time");
					tb.addLineSeparator();
					for (long epoch : this.markedEpochs.keySet()) {
						final long time = this.getVersion(null, epoch).getEpoch().getTimestamp();
						// Each marked epoch is shown with its raw millisecond timestamp and the
						// same instant as a Date.
						tb.addCells(ITableBuilder.Orientation.LEFT, epoch, time, new Date(time));
					}
					tb.endTableAndAppend(sb);
				}				
			} finally {
				this.releaseLock.unlock();
			}
		}
		
		@Override
		public Set<Long> getMarkedEpochs() 
		{
			// Copies the keys under the lock so callers can iterate without holding it.
			Set<Long> epochs = new HashSet<>();
			this.releaseLock.lock();
			try {
				epochs.addAll(this.markedEpochs.keySet());				
			} finally {
				this.releaseLock.unlock();
			}
			return epochs;
		}
		
		public IRangeUnion getReleasedEpochs() 
		{
			final IRangeUnion ranges = new RangeUnion();
			// Reports the gaps between consecutive visited versions plus everything below the last
			// one. Example: visiting 10, 7, 6 gives [8,9] at 7, nothing at 6, then [0,5].
			final long latestEpoch = this.getMostRecentVersion().getEpochId();
			final long[] nextNotReleasedEpoch = {latestEpoch};
			
			this.forEachVersion(v -> {
				final long epoch = v.getEpochId();
				if(epoch < nextNotReleasedEpoch[0] - 1)
					ranges.merge(new IRangeUnion.Range(epoch + 1, nextNotReleasedEpoch[0] - 1));
				nextNotReleasedEpoch[0] = epoch;
				return true;
			}, true);
			
			if(nextNotReleasedEpoch[0] > 0)
				ranges.merge(new IRangeUnion.Range(0, nextNotReleasedEpoch[0] - 1));
			return ranges;
		}
		
		@JmxOperation(
				desc= "Get the list of not-gabarge-collected epochs ",
				params= {})
		public String getNotGarbageCollectedEpochs() {
			final Collection<Long> epochs = new ArrayList<>();
			// Walks the raw chain through the weak references, so released but not yet collected
			// versions are listed too.
			for (VersionNode<V> node = this.head; node != null; node = node.getPrevious()) {
				final V v = node.get();
				if (v != null) {
					final long epoch = v.getEpochId();
					epochs.add(epoch);
				}
			}
			return epochs.toString();
		}
	
	
	// ----------------------------------------------------------------------------
	// inner classes
	// ----------------------------------------------------------------------------

	/** Used to track the number of marks as well as whether a release has been requested for a marked epoch */
	protected static class EpochMarkingInfo {
		/** True if a call to releaseEpochs tried to release this version (in which case, once unmarked, the epoch should be released) */
		protected boolean releaseWanted = false; 
		
		/**
		 * Starts at 1 because the info is created by the first mark.
		 */
		protected int numberMarks = 1;

		@Override
		public String toString() {
			return "EpochMarkingInfo [numberMarks=" + numberMarks + ", releaseWanted=" + releaseWanted + "]";
		}
	}

}
