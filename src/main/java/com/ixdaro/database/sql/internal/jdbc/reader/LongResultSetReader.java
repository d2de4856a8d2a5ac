/*
 * Reads one column of the current row as a primitive long with getLong, and read returns the same
 * value boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LongResultSetReader extends ASingleResultSetReader {

	/**
	 * Constructor.
	 *
	 * @param index
	 */
	public LongResultSetReader(int index) {
		super(index);
	}

	@Override
	public long readLong(final ResultSet resultSet) {
		try {
			// getLong returns 0 for SQL NULL; the nullable and default-value long readers wrap an
			// ASingleResultSetReader to tell it apart.
			return resultSet.getLong(getIndex());
		} catch (final SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}

	@Override
	public Object read(final ResultSet resultSet) {
		return readLong(resultSet);
	}
}
