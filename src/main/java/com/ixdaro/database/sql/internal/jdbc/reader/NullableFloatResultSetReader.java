package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Assumes the value can be null: {@link #read(ResultSet)} returns null for a null value, while
 * {@link #readFloat(ResultSet)} (ie. primitive type) fails if the read value was null.
 */
public class NullableFloatResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader floatReader;

	/**
	 * Constructor.
	 *
	 * @param floatReader
	 */
	public NullableFloatResultSetReader(ASingleResultSetReader floatReader) {
		this.floatReader = floatReader;
	}

	@Override
	public float readFloat(ResultSet resultSet) {
		float value = floatReader.readFloat(resultSet);
		// The null check must follow the read, because it relies on the column having just been
		// read.
		IResultSetReader.ensurePrimitiveWasNotNull(resultSet, floatReader.getIndex());
		return value;
	}

	@Override
	public Object read(ResultSet resultSet) {
		// The primitive read comes first so the wrapped reader can then tell whether it was a SQL
		// NULL.
		float value = floatReader.readFloat(resultSet);
		return floatReader.resolveNullableValue(resultSet, value, null);
	}
}
