package com.syvirel.biz.pivot.cellset;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * This exception is thrown when the result that is returned by an algorithm contains too many cells.
 */
public class RetrievalResultSizeException extends IxdaRoRuntimeException {

    /**
     * Points or raw entries in the result before the contribution was added.
     * This is NOT the point count of the contribution.
     */
	protected final long originalCount;

	/**
	 * Points or raw entries in the contribution. This is NOT the point count of the result as a whole.
	 */
	protected final int contribution;

	/**
	 * The result limit that was passed.
	 */
	protected final long limit;

	/**
	 * Constructor.
	 *
	 * @param originalCount points or raw entries in the result before the contribution was added
	 * @param contribution points or raw entries in the contribution
	 * @param limit the result limit that was passed
     */
	public RetrievalResultSizeException(long originalCount, int contribution, long limit) {
		// The message embeds all three counts so the log shows how far the limit was overshot
		// without reading the getters.
		super(
			"The query result exceeded the size limit due to either an intermediate or the total result exceeding " +
				"the limit."
					+ " Please increase the "
					+ "IQueriesResultLimit"
					+ " context value accordingly."
					+ "[points size before contribution = "
					+ originalCount
					+ ", contribution size = "
					+ contribution
					+ ", max limit = "
					+ limit
					+ "]");
		// The counts are kept as fields so callers can inspect the overshoot after catching the
		// exception.
		this.originalCount = originalCount;
		this.contribution = contribution;
		this.limit = limit;
	}

	/**
	 * Returns the points or raw entries in the result before the contribution was added.
	 * This is NOT the point count of the contribution.
	 * @return the original point count
	 */
	public long getOriginalCount() {
		return originalCount;
	}

	/**
	 * Returns the number of points or raw entries in the contribution. This is NOT the point count of the result as a
	 * whole.
	 * @return the point count of the contribution
	 */
	public int getContribution() {
		return contribution;
	}

	/**
	 * Return the result limit that was reached.
	 * @return the result limit
	 */
	public long getLimit() {
		return limit;
	}
}
