package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code float}.
 */
@EqualsAndHashCode(callSuper = false)
public class FloatStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final float value;

	/**
	 * @param value the value
	 */
	public FloatStatisticAttribute(final float value) {
		// Only asFloat is overridden. The value is not widened for asDouble.
		super(AttributeTypes.TYPE_FLOAT);
		this.value = value;
	}

	@Override
	public float asFloat() {
		return this.value;
	}

	@Override
	public String toString() {
		// Large values use exponent form. For example, ten million prints as 1.0E7.
		return String.valueOf(this.value);
	}
}
