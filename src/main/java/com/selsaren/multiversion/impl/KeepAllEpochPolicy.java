package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;

/**
 * A policy that releases no epoch: every version is kept until its epochs are released explicitly.
 */
public class KeepAllEpochPolicy extends ADefaultEpochPolicy {

	/**
	 * Releasing nothing here leaves each committed epoch in the history until it is released
	 * explicitly.
	 */
	@Override
	public void onCommit(final IEpoch epoch, final IEpochHistory history) {
		// Every epoch is kept
	}

}
