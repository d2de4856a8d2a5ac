package com.ixdaro.database.internal.query;

import com.selsaren.dic.IDictionary;

import java.util.List;

/**
 * Result of an {@link AggregateQuery}: points, holding the dictionarized values of the group-by fields, and their
 * aggregates.
 */
public interface IAggregateQueryResult {

	/**
	 * @return the points and their aggregates
	 */
	PointAggregateStore getPointAggregateStore();

	/**
	 * @param pointField the alias of a group-by field
	 * @return the dictionary of the values of this field in the points
	 */
	IDictionary<Object> getDictionary(String pointField);

	/**
	 * @return the format of the coordinates of the points
	 */
	ICoordinatesFormat getCoordinatesFormat();

	/**
	 * Merges this result with others of the same query.
	 *
	 * @param others the other results
	 * @return the merged result
	 */
	IAggregateQueryResult merge(List<? extends IAggregateQueryResult> others);

	/**
	 * @return a cursor over the plain points and their aggregates
	 */
	IAggregateCursor createCursor();

	/**
	 * Merges results of the same query.
	 *
	 * @param results the results to merge
	 * @return the merged result, or null if there is no result
	 */
	static IAggregateQueryResult mergeResults(final List<? extends IAggregateQueryResult> results) {
		// An empty list gives null rather than an empty result, since there is no result to call
		// merge on.
		if (results.isEmpty()) {
			return null;
		}
		// The first result merges all the others. With a single result, the list passed is empty.
		// subList is a view, so the rest is not copied.
		return results.get(0).merge(results.subList(1, results.size()));
	}
}
