package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IEpochManager;

/**
 * Base of the epoch policies: periodically, and at each commit unless told otherwise, the epoch manager discards the
 * released versions.
 */
public abstract class ADefaultEpochPolicy implements IEpochManagementPolicy {

	/** The default interval between two invocations of the policy, in milliseconds. */
	public static final long DEFAULT_INVOKE_INTERVAL = 60_000L;

	/** The interval between two invocations of the policy, in milliseconds. */
	protected long invokeInterval = DEFAULT_INVOKE_INTERVAL;

	/** Whether released versions are discarded at each commit. */
	protected boolean discardAtCommit = true;

	/** Whether the garbage collection of versions triggers a discard. */
	protected boolean discardTriggeredByGc = true;

	@Override
	public void invoke(final IEpochManager epochsManager) {
		// The base policy only discards. Releasing epochs is left to subclasses or to callers of
		// the epoch manager.
		epochsManager.discard();
	}

	@Override
	public long getInvokeInterval() {
		return this.invokeInterval;
	}

	@Override
	public boolean discardAtCommit() {
		return this.discardAtCommit;
	}

	@Override
	public boolean discardTriggeredByGc() {
		return this.discardTriggeredByGc;
	}

}
