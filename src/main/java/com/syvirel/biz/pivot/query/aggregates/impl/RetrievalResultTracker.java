package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.cellset.RetrievalResultSizeException;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Default {@link IRetrievalResultTracker} implementation with a transient limit.
 */
public class RetrievalResultTracker implements IRetrievalResultTracker {

	/**
	 * The maximum number of cells allowed for this algorithm.
	 * If a result gets too big, a {@link RetrievalResultSizeException} is thrown.
	 */
	protected final int intermediateLimit;

	/**
	 * Limit on the total transient count at a given time considering all running retrievals.
	 * Cancels the whole transaction if reached.
	 */
	protected final long transientLimit;

	/** Number of points contributed by this retrieval */
	protected int intermediateCount;

	/** Number of points that all running retrievals currently contribute. */
	protected final AtomicLong transientCount;

	/**
	 * Sibling trackers from spawn share the same transientCount instance, so the transient limit
	 * applies across all of them.
	 */
	public RetrievalResultTracker(
		final int intermediateLimit,
		final long transientLimit,
		final int intermediateCount,
		final AtomicLong transientCount
	) {
		this.intermediateLimit = intermediateLimit;
		this.transientLimit = transientLimit;
		this.intermediateCount = intermediateCount;
		this.transientCount = transientCount;
	}

	public static IRetrievalResultTracker withoutLimits() {
		return UnLimitedRetrievalResultTracker.getInstance();
	}

	@Override
	public void contribute(final int contribution) throws RetrievalResultSizeException {
		// Both counts grow before checking, so when the check throws they already include the
		// rejected contribution.
		intermediateCount += contribution;
		final long newTransientCount = transientCount.addAndGet(contribution);
		checkContributionSize(contribution, intermediateCount, newTransientCount);
	}

	@Override
	public void contributeWithTotal(final int total) throws RetrievalResultSizeException {
		// make sure that previous contributions are not added again
		final long newTransientCount = transientCount.addAndGet(total - intermediateCount);
		// The whole total is passed as the contribution, so the original count reported on failure
		// is zero for the intermediate check.
		checkContributionSize(total, total, newTransientCount);
		// Updated only after the check passes, so a rejected total leaves the previous
		// intermediate count in place.
		intermediateCount = total;
	}

	/**
	 * Throw an exception if a limit has been reached.
	 * @param contribution the contribution to check
	 * @param intermediateCount the intermediate count after this contribution
	 * @param transientCount the transient count
	 * @throws RetrievalResultSizeException if there is a limit exceeding
	 */
	protected void checkContributionSize(final int contribution, final int intermediateCount, final long transientCount)
		throws RetrievalResultSizeException, CancellationException {

		// Strictly greater, so reaching exactly the limit is allowed.
		if (intermediateCount > intermediateLimit) {
			throw new RetrievalResultSizeException(intermediateCount - contribution, contribution, intermediateLimit);
		}
		if (transientCount > transientLimit) {
			// if the transient count with the previous contribution was ok, reduce the count of the current algo again
			if (transientCount - contribution <= transientLimit) {
				// Only this contribution pushed the shared count over the limit, so it is reported
				// as a size failure for this retrieval.
				throw new RetrievalResultSizeException(transientCount - contribution, contribution, transientLimit);
			} else {
				// The shared count was already over the limit before this contribution, so this
				// retrieval is cancelled instead.
				throw new CancellationException("A retrieval exceeded the limit. Cancelling this retrieval...");
			}
		}
	}

	@Override
	public IRetrievalResultTracker spawn() {
		// Starts the new tracker at zero but keeps the shared transient counter and both limits.
		return new RetrievalResultTracker(
			intermediateLimit,
			transientLimit,
			0,
			transientCount
		);
	}

	@Override
	public IRetrievalResultTracker spawnWithCurrentCount() {
		// Copies the current intermediate count by value; later contributions to either tracker do
		// not change the other's count.
		return new RetrievalResultTracker(
			intermediateLimit,
			transientLimit,
			intermediateCount,
			transientCount
		);
	}
}
