package com.selsaren.agg;

/**
 * An aggregation function that keeps the history of the contributions to each aggregate, so that contributions can
 * be removed as well as added.
 */
public interface IHistoryAggregationFunction extends IAggregationFunction {

	/**
	 * @param sourceType the type of the aggregated values
	 * @return a new, empty history
	 */
	IHistory createHistory(int sourceType);

}
