package com.selsaren.pivot.agg;

import com.selsaren.agg.IGenericAggregationFunction;

import java.util.List;

/**
 * A description of an aggregation calculation.
 *
 * @see IMeasure
 */
public interface ISingleFieldAggregatedElement extends IAggregatedElement {
	/** @return the name of the aggregated field */
	String getFieldName();

	/**
	 * A single-field element always has exactly one input field. This keeps getFieldNames
	 * consistent with getFieldName.
	 */
	@Override
	default List<String> getFieldNames() {
		// List.of rejects null, so an element with a null field name throws here instead of
		// returning a list that holds null. The list is immutable.
		return List.of(getFieldName());
	}

	/**
	 * @return the function used to merge values
	 */
	@Override
	IGenericAggregationFunction getAggregationFunction();
}
