package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IGenericAggregationFunction;
import com.selsaren.pivot.agg.ISingleFieldAggregatedElement;

import java.io.Serializable;
import java.util.Objects;

/**
 * An aggregation of one field with an aggregation function.
 */
public class SingleFieldAggregatedElement implements ISingleFieldAggregatedElement, Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the aggregated element. */
	protected final String name;

	/** The aggregated field. */
	protected final String fieldName;

	/** The type of the aggregated values. */
	protected final int dataType;

	/** The aggregation function. */
	protected final IGenericAggregationFunction aggregationFunction;

	/**
	 * @param name the name of the aggregated element
	 * @param fieldName the aggregated field
	 * @param dataType the type of the aggregated values
	 * @param aggregationFunction the aggregation function
	 */
	public SingleFieldAggregatedElement(final String name, final String fieldName, final int dataType,
			final IGenericAggregationFunction aggregationFunction) {
		this.name = name;
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.aggregationFunction = Objects.requireNonNull(aggregationFunction, "No aggregation function");
	}

	/**
	 * @param name the name of the aggregated element
	 * @param fieldName the aggregated field
	 * @param dataType the type of the aggregated values
	 * @param pluginKey the key of the aggregation function in the registry
	 * @return the aggregated element
	 */
	public static SingleFieldAggregatedElement fromRegistry(final String name, final String fieldName, final int dataType, final String pluginKey) {
		// A key with no registered function fails with a message naming the key. The supplier
		// builds that message only on failure.
		final IGenericAggregationFunction function = IGenericAggregationFunction.getFunction(pluginKey);
		return new SingleFieldAggregatedElement(name, fieldName, dataType,
				Objects.requireNonNull(function, () -> "No aggregation function with key " + pluginKey));
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	@Override
	public int getDataType() {
		return this.dataType;
	}

	@Override
	public IGenericAggregationFunction getAggregationFunction() {
		return this.aggregationFunction;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SingleFieldAggregatedElement)) {
			return false;
		}
		final SingleFieldAggregatedElement other = (SingleFieldAggregatedElement) obj;
		// The field name may be null and is compared null-safely, but the name is dereferenced.
		return this.dataType == other.dataType && this.name.equals(other.name) && Objects.equals(this.fieldName, other.fieldName)
				&& this.aggregationFunction.equals(other.aggregationFunction);
	}

	@Override
	public int hashCode() {
		// The function is left out of the hash. Equal elements still hash alike, since they share
		// the three hashed fields.
		return Objects.hash(this.name, this.fieldName, this.dataType);
	}

	@Override
	public String toString() {
		// An element "total" on field "price" prints as "total = " + function + "(price)".
		return this.name + " = " + this.aggregationFunction + "(" + this.fieldName + ")";
	}

}
