package com.ixdaro.database.internal.query;

import com.selsaren.dic.IPointList;
import com.selsaren.pivot.agg.IAggregateStore;

/**
 * Aggregates indexed by points: the row of a point in {@link #getPoints()} is its row in
 * {@link #getAggregates()}.
 */
public interface IPointAggregateStore {

	/**
	 * @return the points, each one holding the dictionarized coordinates of its group-by fields
	 */
	IPointList getPoints();

	/**
	 * @return the aggregates of the points
	 */
	IAggregateStore getAggregates();
}
