/*
 * Wraps an int[] as a statistic attribute, typed at construction with the array type for int
 * content.
 */
package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding an {@code int[]}.
 */
@EqualsAndHashCode(callSuper = false)
public class IntegerArrayStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final int[] value;

	/**
	 * @param value the value
	 */
	public IntegerArrayStatisticAttribute(final int[] value) {
		super(AttributeTypes.createType(AttributeTypes.CONTENT_INT, true, true));
		this.value = value;
	}

	@Override
	public int[] asIntArray() {
		// The same array given to the constructor, not a copy: changes made to it show here.
		return this.value;
	}

	@Override
	public String toString() {
		return Arrays.toString(this.value);
	}
}
