package com.selsaren.pivot.agg;

/**
 * Extends a description of an aggregation calculation with the input field type.
 * 
 * @see IMeasure
 */
public interface ITypedAggregatedElement extends IAggregatedElement {
	/**
	 * @return the {@link DataTypes types} of the fields given as inputs for this measure
	 */
	int[] getFieldTypes();
}
