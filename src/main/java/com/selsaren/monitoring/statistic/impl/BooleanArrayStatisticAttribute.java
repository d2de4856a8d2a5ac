/*
 * Wraps a boolean[] as a statistic attribute, tagged at construction with the array type for
 * boolean content and read back through asBooleanArray or as text.
 */
package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code boolean[]}.
 */
@EqualsAndHashCode(callSuper = false)
public class BooleanArrayStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final boolean[] value;

	/**
	 * @param value the value
	 */
	public BooleanArrayStatisticAttribute(final boolean[] value) {
		super(AttributeTypes.createType(AttributeTypes.CONTENT_BOOLEAN, true, true));
		this.value = value;
	}

	@Override
	public boolean[] asBooleanArray() {
		return this.value;
	}

	@Override
	public String toString() {
		// Arrays.toString renders {true, false} as [true, false], and a null array as null.
		return Arrays.toString(this.value);
	}
}
