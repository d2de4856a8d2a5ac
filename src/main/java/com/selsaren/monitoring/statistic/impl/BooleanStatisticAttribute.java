package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code boolean}.
 */
@EqualsAndHashCode(callSuper = false)
public class BooleanStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final boolean value;

	/**
	 * @param value the value
	 */
	public BooleanStatisticAttribute(final boolean value) {
		// Only asBoolean is overridden. Per IStatisticAttribute, the other typed accessors throw.
		super(AttributeTypes.TYPE_BOOLEAN);
		this.value = value;
	}

	@Override
	public boolean asBoolean() {
		return this.value;
	}

	@Override
	public String toString() {
		// Gives "true" or "false".
		return String.valueOf(this.value);
	}
}
