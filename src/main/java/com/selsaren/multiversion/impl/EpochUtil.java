package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

/**
 * Helpers on epochs.
 */
public class EpochUtil {

	/**
	 * The branch must not be null. An epoch whose branch is null never belongs.
	 */
	private EpochUtil() {}

	/**
	 * @param epoch an epoch
	 * @param branch a branch
	 * @return true if the epoch is an epoch of that branch
	 */
	public static boolean belongsTo(final IEpoch epoch, final String branch) {
		return branch.equals(epoch.getBranch());
	}

}
