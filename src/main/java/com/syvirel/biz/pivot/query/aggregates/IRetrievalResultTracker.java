package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cellset.RetrievalResultSizeException;

/**
 * Keeps track of result sizes and all necessary limits.
 */
public interface IRetrievalResultTracker {

	/**
	 * Contributes the given number of points to the result size of the focus algorithm
	 * and checks if the max result size has been reached.
	 * Throws a {@link RetrievalResultSizeException} if this is the case.
	 * <p>
	 * <b>ATTENTION</b>: The implementation expects consumers to make sure that the contribution
	 * is not too big for the memory usage and not to computer intensive. The individual points
	 * must later be deduplicated if they cannot be dropped when the limit is reached.
	 * </p>
	 * <p>
	 * This functions messes with the behavior when mixing it with
	 * {@link IRetrievalResultTracker#contributeWithTotal(int)}. Subsequent calls to a
	 * #contributeWithTotal function will <em>not</em> add the contribution again.
	 * </p>
	 *
	 * @param contribution number of points to add
	 * @see IRetrievalResultTracker#contributeWithTotal(int)
	 */
	void contribute(int contribution) throws RetrievalResultSizeException;

	/**
	 * Contributes the given number of points to the result size of the focus algorithm
	 * and checks if the max result size has been reached.
	 * Keeps the ancestor count in mind and adds the difference or the whole amount if the difference is negative.
	 * Throws a {@link RetrievalResultSizeException} if this is the case.
	 * <p>
	 * <b>ATTENTION</b>: The implementation expects consumers to make sure that the contribution
	 * is not too big for the memory usage and not to computer intensive. The individual points
	 * must later be deduplicated if they cannot be dropped when the limit is reached.
	 * </p>
	 *
	 * This functions messes with the behavior when mixing it with
	 * {@link IRetrievalResultTracker#contribute(int)}. Subsequent calls to a
	 * #contributeWithTotal function will <em>not</em> add the contribution again.
	 *
	 * @param total total number of points in the current result
	 * @see IRetrievalResultTracker#contribute(int)
	 */
	void contributeWithTotal(int total) throws RetrievalResultSizeException;

	/**
	 * Spawns a new instance with a reset count.
	 * @return the spawned result tracker
	 */
	IRetrievalResultTracker spawn();

	/**
	 * Spawns a new instance with the current count as its start value.
	 * @return the spawned result tracker
	 */
	IRetrievalResultTracker spawnWithCurrentCount();
}
