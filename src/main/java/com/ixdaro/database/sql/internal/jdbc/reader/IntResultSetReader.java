/*
 * Reads a column with getInt; read returns the same value boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class IntResultSetReader extends ASingleResultSetReader {

	public IntResultSetReader(int index) {
		super(index);
	}

	@Override
	public int readInt(ResultSet resultSet) {
		try {
			// A SQL NULL comes back as 0, since there is no wasNull check.
			return resultSet.getInt(this.getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}

	@Override
	public Object read(ResultSet resultSet) {
		return this.readInt(resultSet);
	}
}
