/*
 * Wraps a String[] as a statistic attribute, read back through asStringArray or as text.
 */
package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code String[]}.
 */
@EqualsAndHashCode(callSuper = false)
public class StringArrayStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final String[] value;

	/**
	 * @param value the value
	 */
	public StringArrayStatisticAttribute(final String[] value) {
		// Unlike the numeric and boolean array attributes, this passes false as the last flag of
		// createType.
		super(AttributeTypes.createType(AttributeTypes.CONTENT_STRING, true, false));
		this.value = value;
	}

	@Override
	public String[] asStringArray() {
		return this.value;
	}

	@Override
	public String toString() {
		return Arrays.toString(this.value);
	}
}
