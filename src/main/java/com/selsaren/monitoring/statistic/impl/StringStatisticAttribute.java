package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code String}.
 */
@EqualsAndHashCode(callSuper = false)
public class StringStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final String value;

	/**
	 * @param value the value
	 */
	public StringStatisticAttribute(final String value) {
		// IStatisticAttribute has no String accessor, and only toString is overridden here.
		super(AttributeTypes.TYPE_STRING);
		this.value = value;
	}

	@Override
	public String toString() {
		// Returns null, not "null", when the value is null.
		return this.value;
	}
}
