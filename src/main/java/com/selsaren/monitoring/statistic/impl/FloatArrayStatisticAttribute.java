/*
 * Wraps a float[] as a statistic attribute, typed at construction with the array type for float
 * content and read through asFloatArray.
 */
package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code float[]}.
 */
@EqualsAndHashCode(callSuper = false)
public class FloatArrayStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final float[] value;

	/**
	 * @param value the value
	 */
	public FloatArrayStatisticAttribute(final float[] value) {
		super(AttributeTypes.createType(AttributeTypes.CONTENT_FLOAT, true, true));
		this.value = value;
	}

	@Override
	public float[] asFloatArray() {
		return this.value;
	}

	@Override
	public String toString() {
		// Arrays.toString prints {0.5f, 3f} as [0.5, 3.0], and a null array as null.
		return Arrays.toString(this.value);
	}
}
