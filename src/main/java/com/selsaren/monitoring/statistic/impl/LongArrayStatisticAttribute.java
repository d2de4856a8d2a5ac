/*
 * Wraps a long[] as a statistic attribute, read back through asLongArray; the constructor keeps
 * the caller's array rather than a copy.
 */
package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;

/**
 * Statistic attribute holding a {@code long[]}.
 */
@EqualsAndHashCode(callSuper = false)
public class LongArrayStatisticAttribute extends AStatisticAttribute {

	/** The value */
	protected final long[] value;

	/**
	 * @param value the value
	 */
	public LongArrayStatisticAttribute(final long[] value) {
		super(AttributeTypes.createType(AttributeTypes.CONTENT_LONG, true, true));
		this.value = value;
	}

	@Override
	public long[] asLongArray() {
		return this.value;
	}

	@Override
	public String toString() {
		// For {3, 7} this prints [3, 7]; an empty array prints [].
		return Arrays.toString(this.value);
	}
}
