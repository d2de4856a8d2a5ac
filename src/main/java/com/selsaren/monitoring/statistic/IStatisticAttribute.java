package com.selsaren.monitoring.statistic;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;

/**
 * A typed value attached to an {@link IMonitoringStatistic}. It is read with the accessor of its
 * type; the other accessors throw.
 */
public interface IStatisticAttribute {

	/**
	 * @return the type of the value, as built by {@link AttributeTypes#createType(int, boolean, boolean)}
	 */
	int getType();

	/**
	 * @return {@code true} if the value is an array
	 */
	boolean isArray();

	/**
	 * @return the value as an {@code int}
	 * @throws UnsupportedOperationException if the value is not an {@code int}
	 */
	int asInt() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code long}
	 * @throws UnsupportedOperationException if the value is not a {@code long}
	 */
	long asLong() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code float}
	 * @throws UnsupportedOperationException if the value is not a {@code float}
	 */
	float asFloat() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code double}
	 * @throws UnsupportedOperationException if the value is not a {@code double}
	 */
	double asDouble() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code boolean}
	 * @throws UnsupportedOperationException if the value is not a {@code boolean}
	 */
	boolean asBoolean() throws UnsupportedOperationException;

	/**
	 * @return the value as an {@code int[]}
	 * @throws UnsupportedOperationException if the value is not an {@code int[]}
	 */
	int[] asIntArray() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code long[]}
	 * @throws UnsupportedOperationException if the value is not a {@code long[]}
	 */
	long[] asLongArray() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code boolean[]}
	 * @throws UnsupportedOperationException if the value is not a {@code boolean[]}
	 */
	boolean[] asBooleanArray() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code double[]}
	 * @throws UnsupportedOperationException if the value is not a {@code double[]}
	 */
	double[] asDoubleArray() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code float[]}
	 * @throws UnsupportedOperationException if the value is not a {@code float[]}
	 */
	float[] asFloatArray() throws UnsupportedOperationException;

	/**
	 * @return the value as a {@code String[]}
	 * @throws UnsupportedOperationException if the value is not a {@code String[]}
	 */
	String[] asStringArray() throws UnsupportedOperationException;

	/**
	 * @return the value as text, whatever its type
	 */
	String asText();
}
