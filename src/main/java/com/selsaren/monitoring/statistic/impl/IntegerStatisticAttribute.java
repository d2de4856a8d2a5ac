package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding an {@code int}.
 */
@EqualsAndHashCode(callSuper = false)
public class IntegerStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final int value;

	/**
	 * @param value the value
	 */
	public IntegerStatisticAttribute(final int value) {
		// Only asInt is overridden. The value is not widened for asLong or asDouble.
		super(AttributeTypes.TYPE_INT);
		this.value = value;
	}

	@Override
	public int asInt() {
		return this.value;
	}

	@Override
	public String toString() {
		// Decimal form with no exponent, for example "-42".
		return String.valueOf(this.value);
	}
}
