/*
 * Base class for statistic attributes that stores an integer type code and answers every typed
 * read with an UnsupportedOperationException, so a concrete subclass overrides only the readers
 * that match its value. getType and isArray both read the stored code. asText falls back to the
 * subclass's toString.
 */
package com.selsaren.monitoring.statistic.impl;

import com.ixdaro.tech.monitoring.internal.AttributeTypes;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

public abstract class AStatisticAttribute implements IStatisticAttribute {

	/** Type of this attribute */
	protected final int type;

	/**
	 * The stored type is rebuilt by createType from the content type, array flag and primitive
	 * flag read out of literalType, so it holds only what createType makes of those three parts
	 * rather than the literal as passed.
	 */
	protected AStatisticAttribute(int literalType) {
		/* Rebuild the attribute type from its components */
		this.type = AttributeTypes.createType(
				AttributeTypes.getContentType(literalType),
				AttributeTypes.isArray(literalType),
				AttributeTypes.isPrimitive(literalType));
	}


	@Override
	public int getType() {
		return type;
	}


	@Override
	public boolean isArray() {
		return AttributeTypes.isArray(type);
	}


	/**
	 * The message carries the runtime simple class name, so for a subclass Foo that overrides only
	 * asLong, calling asInt fails with "Cannot read 'int' value from an instance of Foo".
	 */
	@Override
	public int asInt() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'int' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public long asLong() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'long' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public float asFloat() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'float' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public double asDouble() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'double' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public boolean asBoolean() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'boolean' value from an instance of " + this.getClass().getSimpleName());
	}


	/**
	 * Array readers follow the same rule as the scalar ones; there is no scalar String reader in
	 * this class, so text comes through asText instead.
	 */
	@Override
	public int[] asIntArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'int[]' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public long[] asLongArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'long[]' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public boolean[] asBooleanArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'boolean[]' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public double[] asDoubleArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'double[]' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public float[] asFloatArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'float[]' value from an instance of " + this.getClass().getSimpleName());
	}


	@Override
	public String[] asStringArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Cannot read 'String[]' value from an instance of " + this.getClass().getSimpleName());
	}


	/**
	 * Unlike the typed readers this never throws; the result is whatever toString gives, so a
	 * subclass that keeps Object's toString yields the class name and hash code.
	 */
	@Override
	public String asText() {
		return this.toString();
	}
}
