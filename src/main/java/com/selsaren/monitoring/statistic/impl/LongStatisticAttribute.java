package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code long}.
 */
@EqualsAndHashCode(callSuper = false)
public class LongStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final long value;

	/**
	 * @param value the value
	 */
	public LongStatisticAttribute(final long value) {
		// Only asLong is overridden. The value is not narrowed for asInt.
		super(AttributeTypes.TYPE_LONG);
		this.value = value;
	}

	@Override
	public long asLong() {
		return this.value;
	}

	@Override
	public String toString() {
		// Decimal form with no exponent, for example "10000000".
		return String.valueOf(this.value);
	}
}
