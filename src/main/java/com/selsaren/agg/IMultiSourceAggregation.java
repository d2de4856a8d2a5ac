package com.selsaren.agg;

/**
 * Represents an aggregation operation creating a single aggregate value from a list of values; the list of value is from several fields.
 *
 *
 */
public interface IMultiSourceAggregation extends IGenericAggregation {
	/**
	 * Covariant override so multi-source aggregations expose their multi-source function without a
	 * cast.
	 */
	@Override
	IMultiSourceAggregationFunction getAggregationFunction();
}
