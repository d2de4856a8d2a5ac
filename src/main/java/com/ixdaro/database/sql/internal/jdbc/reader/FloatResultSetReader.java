/*
 * Reads a column with getFloat; read returns the same value boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FloatResultSetReader extends ASingleResultSetReader {

	public FloatResultSetReader(final int index) {
		super(index);
	}

	@Override
	public float readFloat(final ResultSet resultSet) {
		try {
			// A SQL NULL comes back as 0.0f, since there is no wasNull check.
			return resultSet.getFloat(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}

	@Override
	public Object read(final ResultSet resultSet) {
		return this.readFloat(resultSet);
	}
}
