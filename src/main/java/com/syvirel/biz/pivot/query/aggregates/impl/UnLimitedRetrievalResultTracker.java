package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.cellset.RetrievalResultSizeException;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

/**
 * Dummy {@link IRetrievalResultTracker} implementation without limits.
 *
 * This class is thread safe.
 */
public class UnLimitedRetrievalResultTracker implements IRetrievalResultTracker {

	/**
	 * A single stateless instance serves every caller, including those of spawn and
	 * spawnWithCurrentCount.
	 */
	private static final UnLimitedRetrievalResultTracker INSTANCE = new UnLimitedRetrievalResultTracker();

	private UnLimitedRetrievalResultTracker() {
		// singleton
	}

	/**
	 * Returns the static instance.
	 * @return the instance
	 */
	public static UnLimitedRetrievalResultTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Never throws, so no contribution size is ever rejected.
	 */
	@Override
	public void contribute(final int points) throws RetrievalResultSizeException {
		// does nothing
	}

	@Override
	public void contributeWithTotal(final int total) throws RetrievalResultSizeException {
		// does nothing
	}

	@Override
	public IRetrievalResultTracker spawn() {
		// there is no need to spawn new instances as it is stateless
		return INSTANCE;
	}

	@Override
	public IRetrievalResultTracker spawnWithCurrentCount() {
		// Returns the shared instance since there is no count to carry over.
		return INSTANCE;
	}
}
