/*
 * Wraps any reader and substitutes a fixed default whenever that reader's read returns null.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/** Return default value on given object is null. */
public class WithDefaultObjectResultSetReader implements IResultSetReader {

	private final IResultSetReader reader;
	private final Object defaultValue;

	/**
	 * Constructor.
	 *
	 * @param reader
	 * @param defaultValue
	 */
	public WithDefaultObjectResultSetReader(IResultSetReader reader, Object defaultValue) {
		this.reader = reader;
		this.defaultValue = defaultValue;
	}

	@Override
	public Object read(ResultSet resultSet) {
		final Object value = this.reader.read(resultSet);
		// Only null is replaced; an empty string or a zero passes through, unlike
		// ToStringNotEmptyResultSetReader, and a null default leaves the result null.
		return value == null ? this.defaultValue : value;
	}
}
