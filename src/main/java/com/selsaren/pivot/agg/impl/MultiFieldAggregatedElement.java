package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.pivot.agg.IMultiFieldAggregatedElement;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * An aggregation of several fields with a multi-source aggregation function.
 */
public class MultiFieldAggregatedElement implements IMultiFieldAggregatedElement, Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the aggregated element. */
	protected final String name;

	/** The aggregated fields. */
	protected final List<String> fieldNames;

	/** The type of the aggregated values. */
	protected final int dataType;

	/** The aggregation function. */
	protected final IMultiSourceAggregationFunction aggregationFunction;

	/**
	 * @param name the name of the aggregated element
	 * @param fieldNames the aggregated fields
	 * @param dataType the type of the aggregated values
	 * @param aggregationFunction the aggregation function
	 */
	public MultiFieldAggregatedElement(final String name, final List<String> fieldNames, final int dataType,
			final IMultiSourceAggregationFunction aggregationFunction) {
		this.name = name;
		// List.copyOf rejects null field names and takes a copy, so later changes to the caller's
		// list do not reach this element.
		this.fieldNames = List.copyOf(fieldNames);
		this.dataType = dataType;
		this.aggregationFunction = Objects.requireNonNull(aggregationFunction, "No aggregation function");
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<String> getFieldNames() {
		return this.fieldNames;
	}

	@Override
	public int getDataType() {
		return this.dataType;
	}

	@Override
	public IMultiSourceAggregationFunction getAggregationFunction() {
		return this.aggregationFunction;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MultiFieldAggregatedElement)) {
			return false;
		}
		final MultiFieldAggregatedElement other = (MultiFieldAggregatedElement) obj;
		// Two elements with the same fields but a different function are not equal.
		return this.dataType == other.dataType && this.name.equals(other.name) && this.fieldNames.equals(other.fieldNames)
				&& this.aggregationFunction.equals(other.aggregationFunction);
	}

	@Override
	public int hashCode() {
		// The function is left out of the hash. Equal elements still hash alike, since they share
		// the three hashed fields.
		return Objects.hash(this.name, this.fieldNames, this.dataType);
	}

	@Override
	public String toString() {
		return this.name + " = " + this.aggregationFunction + this.fieldNames;
	}

}
