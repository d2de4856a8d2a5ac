package com.selsaren.multiversion;

import java.util.Map;

/**
 * Allows to retrieve the version chain for a given object.
 *
 * @param <V>
 *            Type of version represented by this interface.
 *
 * @see IEpochHistory
 *
 */
public interface IVersionHistory<V extends IVersion> extends IEpochHistory {

	/**
	 * Method to get the head version on a given branch.
	 *
	 * @return the current head version.
	 */
	V getHead(String branch) throws UnknownBranchException;

	/**
	 * @return the heads of all branches.
	 */
	Map<String, IHeadInfo<V>> getHeads();

	/**
	 * Method to get the branch based on which the current one was created.
	 *
	 * @param branch The current branch.
	 * @return null if the current branch is the master; the base branch otherwise.
	 */
	String getParentBranch(String branch);

	/**
	 * Method to retrieve a version given an epoch.
	 *
	 * @param epoch the epoch.
	 * @param branch the branch.
	 *
	 * @return the version.
	 * @throws AbandonedEpochException if there is no version with the given epoch
	 */
	V getVersion(String branch, long epoch) throws AbandonedEpochException;

	/**
	 * @param epoch An epoch that might contain the version.
	 *
	 * @return The version associated with the given epoch.
	 *
	 * @see #getExactVersion(long) to access a specific version at this epoch.
	 * @throws UnknownEpochException If no version matches this epoch.
	 */
	V getVersion(String epoch) throws UnknownEpochException;

	/**
	 * Retrieves the version associated with the exact given epoch.
	 *
	 * @param epoch The epoch of the wanted version
	 * @return The exact version for this epoch
	 *
	 * @throws UnknownEpochException If no version matches this epoch
	 */
	V getExactVersion(long epoch) throws UnknownEpochException;

	/**
	 * Retrieves the version of a branch at a given time.
	 *
	 * @param branch the branch
	 * @param time a time from the Unix epoch
	 * @return the version at the given time
	 */
	V getVersionByTime(String branch, long time) throws AbandonedEpochException, IllegalArgumentException;

	/**
	 * @return the first node that was not discarded
	 */
	V getOldestVersion();

	/**
	 * Visits a sub-history of this version history.
	 *
	 * @param procedure visitor.
	 */
	void forEachVersion(IVersionProcedure<? super V> procedure);

	/**
	 * Records a version in the history.
	 *
	 * @param version the version to record.
	 */
	void record(V version);

	/**
	 * Handles any required post commit operations.
	 *
	 * @param epochInfo the current epoch.
	 */
	void onCommit(IEpoch epochInfo);

	/**
	 * Dispose this class. To be called when this class needs to be discarded.
	 */
	void discard();

}
