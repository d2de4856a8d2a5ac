package com.ixdaro.agg;

import com.selsaren.agg.IMultiSourceAggregationFunction;

import java.util.List;

/**
 * An aggregation function defined by the user: a buffer of values per aggregate, filled by a contributor, combined by
 * a merger, and turned into the aggregated value by a terminate function.
 */
public interface IUserDefinedAggregateFunction extends IMultiSourceAggregationFunction {

	/**
	 * @return the type of the aggregated values
	 */
	int getAggregatedDataType();

	/**
	 * Narrowed so callers get the buffer types and terminate function without a cast.
	 */
	@Override
	IUserDefinedAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

	/**
	 * The variant with removal stays a user-defined function.
	 */
	@Override
	IUserDefinedAggregateFunction withRemovalSupport();

}
