package com.selsaren.multiversion;

/**
 * A node of an epoch history: an epoch and whether it was released.
 */
public interface IHistoryNode {

	/**
	 * @return the epoch of the node
	 */
	IEpoch getEpoch();

	/**
	 * @return the branch of the epoch
	 */
	String getBranch();

	/**
	 * @return the branch the branch of the epoch was created from
	 */
	String getParentBranch();

	/**
	 * @return true if the epoch was released
	 */
	boolean isReleased();

	/**
	 * @return the time the epoch was released at, -1 if it was not
	 */
	long getReleaseTimestamp();

}
