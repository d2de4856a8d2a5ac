/*
 * Wraps a double[] as a statistic attribute; the array passed in is stored and returned as is, so
 * later changes to it show in asDoubleArray and toString.
 */
package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code double[]}.
 */
@EqualsAndHashCode(callSuper = false)
public class DoubleArrayStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final double[] value;

	/**
	 * @param value the value
	 */
	public DoubleArrayStatisticAttribute(final double[] value) {
		super(AttributeTypes.createType(AttributeTypes.CONTENT_DOUBLE, true, true));
		this.value = value;
	}

	@Override
	public double[] asDoubleArray() {
		return this.value;
	}

	@Override
	public String toString() {
		// For {1.5, 2.0} this gives [1.5, 2.0].
		return Arrays.toString(this.value);
	}
}
