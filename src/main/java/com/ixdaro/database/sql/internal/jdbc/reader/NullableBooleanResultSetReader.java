package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Assumes the value can be null: {@link #read(ResultSet)} returns null for a null value, while
 * {@link #readBoolean(ResultSet)} (ie. primitive type) fails if the read value was null.
 */
public class NullableBooleanResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader booleanReader;

	/**
	 * Constructor.
	 *
	 * @param booleanReader
	 */
	public NullableBooleanResultSetReader(ASingleResultSetReader booleanReader) {
		this.booleanReader = booleanReader;
	}

	@Override
	public boolean readBoolean(ResultSet resultSet) {
		boolean value = booleanReader.readBoolean(resultSet);
		// The null check must follow the read, because it relies on the column having just been
		// read.
		IResultSetReader.ensurePrimitiveWasNotNull(resultSet, booleanReader.getIndex());
		return value;
	}

	@Override
	public Object read(ResultSet resultSet) {
		// The primitive read comes first so the wrapped reader can then tell whether it was a SQL
		// NULL.
		boolean value = booleanReader.readBoolean(resultSet);
		return booleanReader.resolveNullableValue(resultSet, value, null);
	}
}
