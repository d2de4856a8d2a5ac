/*
 * Wraps a single-column reader so that a SQL NULL int yields a configured default, and read
 * returns the same result boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Return default value on int (ie. primitive type) is null.
 *
 */
public class WithDefaultIntResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader intReader;
	private final int defaultValue;

	/**
	 * Constructor.
	 *
	 * @param intReader
	 * @param defaultValue
	 */
	public WithDefaultIntResultSetReader(ASingleResultSetReader intReader, int defaultValue) {
		this.intReader = intReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public int readInt(ResultSet resultSet) {
		// The read has to come before resolveNullableValue, which inspects the result set after
		// it.
		int value = intReader.readInt(resultSet);
		// For a NULL column the default wins: default 7 turns NULL into 7, while a stored 0 stays
		// 0.
		return intReader.resolveNullableValue(resultSet, value, defaultValue);
	}

	@Override
	public Object read(ResultSet resultSet) {
		return readInt(resultSet);
	}
}
