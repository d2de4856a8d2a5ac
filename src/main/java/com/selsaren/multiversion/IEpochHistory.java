package com.selsaren.multiversion;

import com.selsaren.multiversion.impl.BranchInfo;
import com.selsaren.util.IRangeUnion;

import gnu.trove.set.TLongSet;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Interface to access the history of available versions for an {@link IMultiVersion}.
 *
 * @see IVersionHistory
 *
 */
public interface IEpochHistory {

	/** @return the identifier of the {@link IMultiVersion} which is managed by this history */
	String getMultiVersionId();

	/**
	 * @return the epochs that have already been discarded
	 */
	IRangeUnion getDiscardedRanges();

	/**
	 * @return current version Id
	 *
	 * @see IMultiVersion#getHeadVersion()
	 */
	long getCurrentEpoch();

	/**
	 * @return id of first live version
	 */
	long getOldestEpoch();

	/** Gets the epochs that are kept by at least one source */
	TLongSet getNotReleasedEpochs();

	/**
	 * @return all marked epochs
	 */
	Set<Long> getMarkedEpochs();

	/**
	 * Marks an epoch so it is not cleared during a refresh.
	 *
	 * @param epoch epoch id
	 *
	 * @throws AbandonedEpochException
	 *
	 * @see IEpochHistory#unmarkEpoch(long)
	 * @see #markHead
	 */
	void markEpoch(long epoch) throws AbandonedEpochException;

	/**
	 * Removes any mark an epoch had so it can be cleared during a refresh.
	 *
	 * @param epoch epoch id
	 *
	 * @see IEpochHistory#markEpoch(long)
	 */
	void unmarkEpoch(long epoch);

	/**
	 * Marks the {@link IMultiVersion} head ({@link #getCurrentEpoch()}) so it is ignored during
	 * garbage collection. Allows to keep the epoch that a store was at and use it for retrieving datasets.
	 *
	 * @return Marked head {@link IEpoch}.
	 */
	default IEpoch markHead() {
		// With no branch given, the head of the master branch is marked.
		return markHead(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Marks the {@link IMultiVersion} head of the given branch so it is ignored during
	 * garbage collection. Allows to keep the epoch that a store was at and use it for retrieving datasets.
	 *
	 * @param branch Branch to mark head version of.
	 *
	 * @return Marked head {@link IEpoch}.
	 */
	IEpoch markHead(String branch) throws UnknownBranchException;

	/**
	 * Releases the epochs of the given branch whose history nodes match the predicate.
	 *
	 * @param branch The branch to trim
	 * @param predicate selects the history nodes to release
	 */
	void releaseEpochs(String branch, Predicate<IHistoryNode> predicate) throws NullPointerException;

	/**
	 * Release a specific epoch chunk. Allows to release a pool a given range of epochs in a branch.
	 *
	 * @param branch The branch to trim
	 * @param from The first epoch to remove
	 * @param to The last epoch to remove
	 */
	void releaseEpochs(String branch, long from, long to) throws NullPointerException;

	/**
	 * @return List of branches within this history.
	 */
	List<? extends IBranchInfo> getBranches();

	/**
	 * @return the names of the branches within this history.
	 */
	default Set<String> getBranchNames() {

		// Branch names are derived from getBranches, so both methods always agree.
		return BranchInfo.extractBranchNames(getBranches());
	}

	/**
	 * Remove a branch from this {@link IMultiVersion}. This involves removing all the epoch within its range.
	 *
	 * @param branch The branch to remove. Should not be the {@link IEpoch#MASTER_BRANCH_NAME}.
	 *
	 * @throws IllegalArgumentException if the specified branch does not exist
	 */
	void releaseBranch(String branch) throws IllegalArgumentException;

	/**
	 * <p>Forcefully discard all the epochs that can be, even if they are still tracked in version history.</p>
	 *
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> predicate);

	/**
	 * Cleans the versions.
	 */
	void compress();

	/**
	 * Dispose this class. To be called when this class needs to be discarded.
	 */
	void close();

}
