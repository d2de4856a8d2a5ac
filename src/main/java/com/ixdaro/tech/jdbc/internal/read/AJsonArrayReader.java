package com.ixdaro.tech.jdbc.internal.read;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.selsaren.vector.IVector;

/**
 * Reads an array written as JSON text, such as {@code [1.5,2,null]}, into an {@link IVector}.
 *
 * @param <T> type of the parsed array
 */
public abstract class AJsonArrayReader<T> {

	/** Type of the parsed array. */
	private final JavaType arrayType;

	protected AJsonArrayReader(final Class<T> arrayClass) {
		// Builds the Jackson type from a plain class, for primitive arrays such as double[].
		this(TypeFactory.defaultInstance().constructType(arrayClass));
	}

	/**
	 * Takes a ready JavaType, for types a class cannot express, such as the element-typed arrays
	 * of JsonObjectArrayReader.
	 */
	protected AJsonArrayReader(final JavaType arrayType) {
		this.arrayType = arrayType;
	}

	/**
	 * Reads the JSON array.
	 *
	 * @param json the JSON text, {@code null} for a null value
	 * @return the vector, {@code null} for a null value
	 */
	public IVector read(final String json) {
		if (json == null) {
			return null;
		}
		// Malformed JSON fails here with an IxdaRoRuntimeException, before toVector is called.
		final T array = JdbcReaderUtils.parseJsonArray(json, this.arrayType);
		return toVector(array);
	}

	/**
	 * Wraps the parsed array into a vector.
	 */
	protected abstract IVector toVector(T array);
}
