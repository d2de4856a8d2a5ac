package com.selsaren.pivot.agg;

import com.selsaren.agg.IMultiSourceAggregationFunction;

/**
 * A description of a multi field aggregate calculation.
 *
 * @see IMultiSourceAggregationFunction
 *
 */
public interface IMultiFieldAggregatedElement extends IAggregatedElement {

	/**
	 * @return the functions used to merge values
	 */
	@Override
	IMultiSourceAggregationFunction getAggregationFunction();

}
