package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.INodeProcedure;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.IVersionNode;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.UnknownEpochException;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * A version history kept as a chain of nodes, from the most recent version (the head of the chain) to the oldest.
 * Versions of all the branches share the chain, in the order they were recorded.
 *
 * @param <V> the type of the versions
 * @param <N> the type of the nodes
 */
public abstract class ALinkedVersionHistory<V extends IVersion, N extends IVersionNode<V, N>> implements IVersionHistory<V> {

	/** The structure whose versions are kept. */
	protected final Object multiVersion;

	/** The node of the most recent version. */
	protected volatile N head;

	/** The branches having versions, by name. */
	protected final ConcurrentMap<String, BranchInfo> branches = new ConcurrentHashMap<>();

	/**
	 * @param multiVersion the structure whose versions are kept
	 */
	protected ALinkedVersionHistory(final Object multiVersion) {
		this.multiVersion = multiVersion;
	}

	/**
	 * @param version a version
	 * @param previousNode the node of the previous version
	 * @param parentBranch the branch the branch of the version was created from
	 * @return the node of the version
	 */
	protected abstract N createNode(V version, N previousNode, String parentBranch);

	/**
	 * Releases the version of a node.
	 *
	 * @param node the node
	 */
	protected abstract void release(N node);

	/**
	 * Called when a version is discarded.
	 *
	 * @param node the node of the version
	 */
	protected abstract void discard(N node);

	/**
	 * Called when a branch gets its first version.
	 *
	 * @param branch the branch
	 */
	protected void branchCreated(final String branch) {}

	/**
	 * Called when a branch is released.
	 *
	 * @param branch the branch
	 */
	protected void branchReleased(final String branch) {}

	@Override
	public String getMultiVersionId() {
		return this.multiVersion instanceof IHasId ? ((IHasId) this.multiVersion).getId() : String.valueOf(this.multiVersion);
	}

	@Override
	public synchronized void record(final V version) {
		final IEpoch epoch = version.getEpoch();
		final String branch = epoch.getBranch();
		BranchInfo info = this.branches.get(branch);
		final String parentBranch;
		final boolean created = info == null;
		if (created) {
			// A new branch starts from the version recorded last
			parentBranch = this.head == null ? null : this.head.getHistoryNode().getBranch();
			// A branch's first epoch is both its start and its head.
			info = new BranchInfo(branch, epoch.getId());
			this.branches.put(branch, info);
		} else {
			// An existing branch copies its parent from its most recent node, so every node of a
			// branch carries the same parent.
			parentBranch = findFirstNode(n -> EpochUtil.belongsTo(n.getHistoryNode().getEpoch(), branch)).getHistoryNode().getParentBranch();
		}
		// Shadow epochs never move the head kept in the branch info, though they still get a node
		// in the chain.
		if (!epoch.isShadow()) {
			info.setHead(epoch.getId());
		}
		// The new node points to the old head, which keeps the chain ordered from the most recent
		// version to the oldest.
		this.head = createNode(version, this.head, parentBranch);
		// Called only once the node is linked, so the callback can already find the branch's first
		// version.
		if (created) {
			branchCreated(branch);
		}
	}

	/**
	 * @param predicate a predicate on the nodes
	 * @return the most recent node accepted by the predicate, null if there is none
	 */
	protected N findFirstNode(final Predicate<N> predicate) {
		// Released nodes are not skipped here, because only the history node is needed.
		for (N node = this.head; node != null; node = node.getPrevious()) {
			if (predicate.test(node)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * @param predicate a predicate on the versions
	 * @param allowShadow whether shadow versions are considered
	 * @return the most recent version not released and accepted by the predicate, null if there is none
	 */
	protected V findFirst(final Predicate<? super V> predicate, final boolean allowShadow) {
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final V version = node.getVersion();
			// A node whose version was released gives null and is skipped.
			if (version != null && (allowShadow || !version.getEpoch().isShadow()) && predicate.test(version)) {
				return version;
			}
		}
		return null;
	}

	/**
	 * Runs a procedure on the versions not released, from the most recent, until it returns false.
	 *
	 * @param procedure the procedure
	 * @param allowShadow whether shadow versions are visited
	 */
	protected void forEachVersion(final IVersionProcedure<? super V> procedure, final boolean allowShadow) {
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final V version = node.getVersion();
			if (version != null && (allowShadow || !version.getEpoch().isShadow()) && !procedure.execute(version)) {
				return;
			}
		}
	}

	@Override
	public void forEachVersion(final IVersionProcedure<? super V> procedure) {
		forEachVersion(procedure, false);
	}

	/**
	 * Runs a procedure on the nodes whose epoch is within a range, from the most recent, until it returns false.
	 *
	 * @param procedure the procedure
	 * @param from the first epoch of the range
	 * @param to the last epoch of the range
	 * @param allowShadow whether the nodes of shadow versions are visited
	 */
	protected void forEachNode(final INodeProcedure<N> procedure, final long from, final long to, final boolean allowShadow) {
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final IEpoch epoch = node.getHistoryNode().getEpoch();
			// Both ends are inclusive: from 3 to 5 visits epochs 3, 4 and 5.
			if (epoch.getId() >= from && epoch.getId() <= to && (allowShadow || !epoch.isShadow()) && !procedure.execute(node)) {
				return;
			}
		}
	}

	@Override
	public long getCurrentEpoch() {
		final N node = this.head;
		// Gives NULL_EPOCH_ID until a first version is recorded.
		return node == null ? IEpoch.NULL_EPOCH_ID : node.getHistoryNode().getEpoch().getId();
	}

	/**
	 * @return the most recent version not released, null if there is none
	 */
	protected V getMostRecentVersion() {
		// Shadow versions count here, unlike in the branch lookups.
		return findFirst(v -> true, true);
	}

	@Override
	public V getHead(final String branch) throws UnknownBranchException {
		if (!this.branches.containsKey(branch)) {
			throw new UnknownBranchException("Unknown branch: " + branch);
		}
		// Gives null when every non-shadow version of a known branch was released.
		return findFirst(v -> EpochUtil.belongsTo(v.getEpoch(), branch), false);
	}

	@Override
	public Map<String, IHeadInfo<V>> getHeads() {
		final Map<String, IHeadInfo<V>> heads = new LinkedHashMap<>();
		// Branches come in the iteration order of the concurrent map, not in the order they were
		// created. The linked map keeps that order.
		for (final String branch : this.branches.keySet()) {
			final V head = findFirst(v -> EpochUtil.belongsTo(v.getEpoch(), branch), false);
			if (head != null) {
				heads.put(branch, new HeadInfo<>(branch, head));
			}
		}
		return heads;
	}

	@Override
	public String getParentBranch(final String branch) {
		if (!this.branches.containsKey(branch)) {
			throw new UnknownBranchException("Unknown branch: " + branch);
		}
		final N node = findFirstNode(n -> EpochUtil.belongsTo(n.getHistoryNode().getEpoch(), branch));
		return node == null ? null : node.getHistoryNode().getParentBranch();
	}

	/**
	 * @param branch a branch
	 * @return the branch and the branches it was created from
	 */
	protected Set<String> getLineage(final String branch) {
		final Set<String> lineage = new HashSet<>();
		// Stops at a null parent, at a branch already seen, or at a branch no longer known. The
		// unknown branch itself is still added, since add runs first. The known check must come
		// before getParentBranch, which throws for unknown branches.
		for (String b = branch; b != null && lineage.add(b) && this.branches.containsKey(b);) {
			b = getParentBranch(b);
		}
		return lineage;
	}

	@Override
	public V getVersion(final String branch, final long epoch) throws AbandonedEpochException {
		// A null branch lets versions of every branch match.
		final Set<String> lineage = branch == null ? null : getLineage(branch);
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final IEpoch nodeEpoch = node.getHistoryNode().getEpoch();
			// The first match is the state at that epoch. If it was released, the method throws
			// instead of going on to an older node, which would show a different state.
			if (nodeEpoch.getId() <= epoch && !nodeEpoch.isShadow() && (lineage == null || lineage.contains(nodeEpoch.getBranch()))) {
				final V version = node.getVersion();
				if (version == null) {
					throw new AbandonedEpochException("The version of " + getMultiVersionId() + " at the epoch " + epoch + " was released.");
				}
				return version;
			}
		}
		throw new AbandonedEpochException("There is no version of " + getMultiVersionId() + " at the epoch " + epoch);
	}

	@Override
	public V getVersion(final String epoch) throws UnknownEpochException {
		try {
			// Surrounding blanks are allowed: " 42 " reads as epoch 42.
			return getExactVersion(Long.parseLong(epoch.trim()));
		} catch (final NumberFormatException e) {
			throw new UnknownEpochException("Not an epoch: " + epoch, e);
		}
	}

	@Override
	public V getExactVersion(final long epoch) throws UnknownEpochException {
		// An exact match that may be a shadow version.
		final V version = findFirst(v -> v.getEpochId() == epoch, true);
		if (version == null) {
			throw new UnknownEpochException("There is no version of " + getMultiVersionId() + " at the epoch " + epoch);
		}
		return version;
	}

	@Override
	public V getVersionByTime(final String branch, final long time) throws AbandonedEpochException, IllegalArgumentException {
		if (time < 0) {
			throw new IllegalArgumentException("Negative time: " + time);
		}
		// A null branch gives an empty lineage, so nothing matches and the walk ends in the
		// no-version exception.
		final Set<String> lineage = getLineage(branch);
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final IEpoch nodeEpoch = node.getHistoryNode().getEpoch();
			// Matches on creation time, walking in recording order, so the first hit is the last
			// one recorded at or before that time.
			if (nodeEpoch.getTimestamp() <= time && !nodeEpoch.isShadow() && lineage.contains(nodeEpoch.getBranch())) {
				final V version = node.getVersion();
				if (version == null) {
					throw new AbandonedEpochException("The version of " + getMultiVersionId() + " at the time " + time + " was released.");
				}
				return version;
			}
		}
		throw new AbandonedEpochException("There is no version of " + getMultiVersionId() + " at the time " + time);
	}

	@Override
	public V getOldestVersion() {
		V oldest = null;
		// The whole chain is walked; the last version not released is the oldest one.
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final V version = node.getVersion();
			if (version != null) {
				oldest = version;
			}
		}
		return oldest;
	}

	@Override
	public long getOldestEpoch() {
		final V oldest = getOldestVersion();
		return oldest == null ? IEpoch.NULL_EPOCH_ID : oldest.getEpochId();
	}

	@Override
	public TLongSet getNotReleasedEpochs() {
		final TLongSet epochs = new TLongHashSet();
		for (N node = this.head; node != null; node = node.getPrevious()) {
			// Relies on the flag of the history node, not on whether the version is still held.
			if (!node.getHistoryNode().isReleased()) {
				epochs.add(node.getHistoryNode().getEpoch().getId());
			}
		}
		return epochs;
	}

	@Override
	public List<? extends IBranchInfo> getBranches() {
		// A copy, so later branch changes do not show through it.
		return new ArrayList<>(this.branches.values());
	}

	@Override
	public void releaseBranch(final String branch) throws IllegalArgumentException {
		// The master branch can never be released.
		if (IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			throw new IllegalArgumentException("The branch " + branch + " cannot be released.");
		}
		final BranchInfo info = this.branches.get(branch);
		if (info == null) {
			throw new IllegalArgumentException("Unknown branch: " + branch);
		}
		// Nodes are released but stay linked in the chain.
		for (N node = this.head; node != null; node = node.getPrevious()) {
			if (EpochUtil.belongsTo(node.getHistoryNode().getEpoch(), branch)) {
				release(node);
			}
		}
		// Removes only the info checked above, so a branch created again in the meantime is kept,
		// and the callback runs at most once per info.
		if (this.branches.remove(branch, info)) {
			branchReleased(branch);
		}
	}

	@Override
	public void close() {
		// Releases every node but leaves the chain linked.
		for (N node = this.head; node != null; node = node.getPrevious()) {
			release(node);
		}
		this.branches.clear();
	}

	/**
	 * The head of a branch.
	 *
	 * @param <V> the type of the versions
	 */
	protected static class HeadInfo<V extends IVersion> implements IHeadInfo<V> {

		protected final String branch;
		protected final V head;

		protected HeadInfo(final String branch, final V head) {
			this.branch = branch;
			this.head = head;
		}

		@Override
		public String getBranch() {
			return this.branch;
		}

		@Override
		public V getHead() {
			return this.head;
		}

	}

}
