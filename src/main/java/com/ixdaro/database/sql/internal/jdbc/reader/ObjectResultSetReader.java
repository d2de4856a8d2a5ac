/*
 * Returns one column of the current row as whatever getObject yields, so the Java type comes from
 * the driver and the column type.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ObjectResultSetReader extends ASingleResultSetReader {

	/**
	 * Constructor.
	 *
	 * @param index
	 */
	public ObjectResultSetReader(int index) {
		super(index);
	}

	@Override
	public Object read(ResultSet resultSet) {
		try {
			return resultSet.getObject(getIndex());
		} catch (SQLException e) {
			// As in the other single-column readers, the SQLException is passed to wrapError along
			// with the column index.
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}
}
