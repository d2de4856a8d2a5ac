package com.selsaren.multiversion;

/**
 * Interface used to create new epochs.
 *
 */
public interface IEpochCreator {

	/**
	 * Creates a new epoch.
	 *
	 * @param branch the branch of the new epoch
	 * @param shadow whether the new epoch is a shadow epoch
	 * @return the created epoch
	 */
	IEpoch createNewEpoch(String branch, boolean shadow);

}
