/*
 * Returns one column as a String through getString, giving null for SQL NULL and passing failures
 * to wrapError with the column index.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StringResultSetReader extends ASingleResultSetReader {

	/**
	 * Constructor.
	 *
	 * @param index
	 */
	public StringResultSetReader(int index) {
		super(index);
	}

	@Override
	public String read(ResultSet resultSet) {
		try {
			return resultSet.getString(getIndex());
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}
}
