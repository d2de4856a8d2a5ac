package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.store.Types;

import java.io.ObjectStreamException;

/**
 * Base aggregation implementation shared between single-source aggregations.
 *
 */
public abstract class AAggregation<FunT extends IAggregationFunction> implements IAggregation {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;

	/** Field name (on the fact table) on which the aggregation is applied */
	private final String fieldName;

	/** Aggregation function plugin */
	private final FunT aggFun;

	/** Java base type of the input of the aggregation */
	private final int sourceDataType;

	/** Java base type of the aggregated values */
	private final int aggDataType;

	/**
	 * Protected constructor, this class is only supposed to be extended.
	 *
	 * @param srcFieldName   The name of the field to be aggregated
	 * @param aggFun         The aggregation function to use
	 * @param sourceDataType The java base type of the input values
	 * @param aggDataType    The java base type of the aggregated values
	 */
	protected AAggregation(final String srcFieldName, final FunT aggFun, final int sourceDataType, final int aggDataType) {
		// No argument is checked here; equals and hashCode tolerate a null field name, but
		// hashCode requires a non-null function.
		this.fieldName = srcFieldName;
		this.aggFun = aggFun;
		this.sourceDataType = sourceDataType;
		this.aggDataType = aggDataType;
	}

	/** {@inheritDoc} */
	@Override
	public String getFieldName() {
		return fieldName;
	}

	/** {@inheritDoc} */
	@Override
	public FunT getAggregationFunction() {
		return aggFun;
	}

	/** {@inheritDoc} */
	@Override
	public int getInputDataType() {
		return sourceDataType;
	}

	/** {@inheritDoc} */
	@Override
	public int getAggregatedDataType() {
		return this.aggDataType;
	}

	/**
	 * Replaces this {@link AAggregation} instance with a {@link GenericAggregationSerializer} for serialization.
	 *
	 * @return The replacement object.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Serialization writes the serializer proxy instead of this object, so subclasses need not
		// be serializable themselves.
		return new GenericAggregationSerializer(this);
	}

	@Override
	public String toString() {
		return "AAggregation [fieldName=" + this.fieldName + ", aggFun=" + this.aggFun
				+ ", sourceDataType=" + Types.toString(this.sourceDataType) + ", aggDataType="
				+ Types.toString(this.aggDataType) + "]";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the function key rather than the function instance, matching equals, which
		// compares keys.
		result = prime * result + ((this.aggFun.key() == null) ? 0 : this.aggFun.key().hashCode());
		result = prime * result + this.sourceDataType;
		result = prime * result + this.aggDataType;
		result = prime * result + ((this.fieldName == null) ? 0 : this.fieldName.hashCode());
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match: two subclasses with identical fields are never equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AAggregation<?> other = (AAggregation<?>) obj;
		// When this function is null only a null other function matches; when this function is
		// non-null, a null other function raises an exception instead of returning false.
		if (this.aggFun == null) {
			if (other.aggFun != null) {
				return false;
			}
		} else if (!this.aggFun.key().equals(other.aggFun.key())) {
			return false;
		}
		if (this.sourceDataType != other.sourceDataType) {
			return false;
		}
		if (this.aggDataType != other.aggDataType) {
			return false;
		}
		if (this.fieldName == null) {
			return other.fieldName == null;
		} else {
			return this.fieldName.equals(other.fieldName);
		}
	}
}
