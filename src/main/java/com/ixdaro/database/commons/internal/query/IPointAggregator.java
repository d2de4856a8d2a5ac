package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.internal.query.IPointAggregateStore;

/**
 * Compute multiple aggregations based on the same points
 */
public interface IPointAggregator {
	/**
	 * Aggregate a range of rows into the existing aggregates
	 *
	 * @param fromRow The first row to aggregate
	 * @param toRow The end of the range of rows to aggregate
	 */
	void aggregateRow(int fromRow, int toRow);

	/**
	 * <p>Complete the aggregation and return its result.</p>
	 *
	 * @return The aggregation result as a point aggregate store
	 */
	IPointAggregateStore complete();
}
