/*
 * Wraps a single-column reader so that a SQL NULL long yields a configured default, and read
 * returns the same result boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Return default value on long (ie. primitive type) is null.
 *
 */
public class WithDefaultLongResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader longReader;
	private final long defaultValue;

	/**
	 * Constructor.
	 *
	 * @param longReader
	 * @param defaultValue
	 */
	public WithDefaultLongResultSetReader(ASingleResultSetReader longReader, long defaultValue) {
		this.longReader = longReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public long readLong(ResultSet resultSet) {
		// Reading first leaves the result set in the state resolveNullableValue needs for this
		// column.
		long value = this.longReader.readLong(resultSet);
		// With default -1L, a NULL column gives -1L, while a stored 0 is returned unchanged.
		return this.longReader.resolveNullableValue(resultSet, value, this.defaultValue);
	}

	@Override
	public Object read(ResultSet resultSet) {
		return readLong(resultSet);
	}
}
