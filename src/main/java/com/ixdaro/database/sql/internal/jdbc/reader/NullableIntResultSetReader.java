package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Assumes the value can be null: {@link #read(ResultSet)} returns null for a null value, while
 * {@link #readInt(ResultSet)} (ie. primitive type) fails if the read value was null.
 */
public class NullableIntResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader intReader;

	/**
	 * Constructor.
	 *
	 * @param intReader
	 */
	public NullableIntResultSetReader(ASingleResultSetReader intReader) {
		this.intReader = intReader;
	}

	@Override
	public int readInt(ResultSet resultSet) {
		int value = intReader.readInt(resultSet);
		// The null check must follow the read, because it relies on the column having just been
		// read.
		IResultSetReader.ensurePrimitiveWasNotNull(resultSet, intReader.getIndex());
		return value;
	}

	@Override
	public Object read(ResultSet resultSet) {
		// The primitive read comes first so the wrapped reader can then tell whether it was a SQL
		// NULL.
		int value = intReader.readInt(resultSet);
		return intReader.resolveNullableValue(resultSet, value, null);
	}
}
