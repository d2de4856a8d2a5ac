/*
 * Wraps another single-column reader and swaps in a fixed default for any value whose string form
 * is empty, while null stays null.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

public class ToStringNotEmptyResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader objectReader;
	private final Object defaultValue;

	/**
	 * Constructor.
	 *
	 * @param stringReader
	 * @param defaultValue
	 */
	public ToStringNotEmptyResultSetReader(ASingleResultSetReader stringReader, Object defaultValue) {
		this.objectReader = stringReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public Object read(ResultSet resultSet) {
		final Object result = objectReader.read(resultSet);
		// Null is returned as is and never replaced by the default.
		if (null == result) {
			return null;
		}
		// This applies to any type, not only strings: "" or an object whose toString is empty
		// gives defaultValue, while " " is kept.
		if (result.toString().isEmpty()) {
			return defaultValue;
		}
		return result;
	}
}
