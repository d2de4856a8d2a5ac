package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code double}.
 */
@EqualsAndHashCode(callSuper = false)
public class DoubleStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final double value;

	/**
	 * @param value the value
	 */
	public DoubleStatisticAttribute(final double value) {
		// Only asDouble is overridden, so this value is not read through asFloat or asLong.
		super(AttributeTypes.TYPE_DOUBLE);
		this.value = value;
	}

	@Override
	public double asDouble() {
		return this.value;
	}

	@Override
	public String toString() {
		// Large values use exponent form. For example, ten million prints as 1.0E7.
		return String.valueOf(this.value);
	}
}
