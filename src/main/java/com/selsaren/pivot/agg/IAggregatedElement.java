package com.selsaren.pivot.agg;

import com.selsaren.agg.IGenericAggregationFunction;

import java.util.List;

/**
 * A description of the aggregate calculation. Such an instance exposes the implementation of the aggregation function.
 *
 *
 */
public interface IAggregatedElement {
	/**
	 * @return the name (id) of the aggregated measure defined in the infrastructure configuration.
	 */
	String getName();

	/**
	 * @return the set of field names that are passed as inputs for the calculation of this measure.
	 */
	List<String> getFieldNames();

	/**
	 * @return the type of the combined field
	 */
	int getDataType();

	/**
	 * @return the object encapsulating the aggregation function
	 */
	IGenericAggregationFunction getAggregationFunction();
}
