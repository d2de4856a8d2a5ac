/*
 * Wraps a single-column reader so that a SQL NULL float yields a configured default, and read
 * returns the same result boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Return default value on float (ie. primitive type) is null.
 *
 */
public class WithDefaultFloatResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader floatReader;
	private final float defaultValue;

	/**
	 * Constructor.
	 *
	 * @param floatReader
	 * @param defaultValue
	 */
	public WithDefaultFloatResultSetReader(ASingleResultSetReader floatReader, float defaultValue) {
		this.floatReader = floatReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public float readFloat(ResultSet resultSet) {
		// The value is read before resolveNullableValue runs, which sees the result set right
		// after this column's read.
		float value = this.floatReader.readFloat(resultSet);
		// Only a NULL column gets the default; with default 1.5f, NULL gives 1.5f while a stored 0
		// stays 0.
		return this.floatReader.resolveNullableValue(resultSet, value, this.defaultValue);
	}

	@Override
	public Object read(ResultSet resultSet) {
		return readFloat(resultSet);
	}
}
