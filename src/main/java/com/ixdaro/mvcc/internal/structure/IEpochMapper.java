package com.ixdaro.mvcc.internal.structure;

import com.selsaren.multiversion.IEpoch;

import java.util.Set;

/**
 * Maps the epochs of a version structure to the epochs of the structure rewritten from it.
 */
public interface IEpochMapper {

	/**
	 * Returns the rewritten epoch of an epoch of the old structure.
	 *
	 * @param currentEpoch the epoch of the old structure
	 * @return the matching epoch of the new structure
	 */
	IEpoch getRewrittenEpoch(IEpoch currentEpoch);

	/**
	 * Returns the rewritten epoch of a branch.
	 *
	 * @param branch the branch
	 * @return the epoch of the new structure on that branch
	 */
	IEpoch getRewrittenEpoch(String branch);

	/**
	 * @return the latest epoch of the old structure
	 */
	IEpoch getLatestEpoch();

	/**
	 * @return the oldest epoch of the old structure
	 */
	IEpoch getOldestEpoch();

	/**
	 * @return the branches of the mapped epochs
	 */
	Set<String> getBranches();

	/**
	 * Rewrites an epoch id of the old structure into an epoch id of the new one.
	 *
	 * @param epochId the epoch id of the old structure
	 * @return the epoch id in the new structure
	 */
	long rewriteEpoch(long epochId);
}
