package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

/**
 * Assumes the value can be null: {@link #read(ResultSet)} returns null for a null value, while
 * {@link #readDouble(ResultSet)} (ie. primitive type) fails if the read value was null.
 */
public class NullableDoubleResultSetReader implements IResultSetReader {

	private final ASingleResultSetReader doubleReader;

	/**
	 * Constructor.
	 *
	 * @param doubleReader
	 */
	public NullableDoubleResultSetReader(ASingleResultSetReader doubleReader) {
		this.doubleReader = doubleReader;
	}

	@Override
	public double readDouble(ResultSet resultSet) {
		double value = doubleReader.readDouble(resultSet);
		// The null check must follow the read, because it relies on the column having just been
		// read.
		IResultSetReader.ensurePrimitiveWasNotNull(resultSet, doubleReader.getIndex());
		return value;
	}

	@Override
	public Object read(ResultSet resultSet) {
		// The primitive read comes first so the wrapped reader can then tell whether it was a SQL
		// NULL.
		double value = doubleReader.readDouble(resultSet);
		return doubleReader.resolveNullableValue(resultSet, value, null);
	}
}
