package com.selsaren.multiversion;

/**
 * The epochs of a branch.
 */
public interface IBranchInfo {

	/**
	 * @return the name of the branch
	 */
	String getName();

	/**
	 * @return the first epoch of the branch
	 */
	long getStart();

	/**
	 * @return the last epoch of the branch
	 */
	long getEnd();

	/**
	 * @return the epoch of the head of the branch
	 */
	long getHead();

}
