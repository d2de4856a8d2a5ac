package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IVersion;

import java.util.function.Predicate;

/**
 * Accepts the versions of one branch.
 */
public class BranchPredicate implements Predicate<IVersion> {

	/** The branch. */
	protected final String branch;

	/**
	 * @param branch the branch whose versions are accepted
	 */
	public BranchPredicate(final String branch) {
		this.branch = branch;
	}

	@Override
	public boolean test(final IVersion version) {
		// The same test the histories use to find the head of a branch.
		return EpochUtil.belongsTo(version.getEpoch(), this.branch);
	}

}
