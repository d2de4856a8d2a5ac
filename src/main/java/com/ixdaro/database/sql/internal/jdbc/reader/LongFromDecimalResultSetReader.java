/*
 * Reads one column as a BigDecimal and narrows it to a primitive long, which read returns boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LongFromDecimalResultSetReader extends ASingleResultSetReader {

	/**
	 * Constructor.
	 *
	 * @param index
	 */
	public LongFromDecimalResultSetReader(int index) {
		super(index);
	}

	@Override
	public long readLong(final ResultSet resultSet) {
		try {
			final BigDecimal decimal = resultSet.getBigDecimal(getIndex());
			// A SQL NULL becomes 0L. longValue drops any fraction, so 12.9 gives 12, and keeps
			// only the low 64 bits of a value too large for a long.
			return decimal == null ? 0L : decimal.longValue();
		} catch (final SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}

	@Override
	public Object read(final ResultSet resultSet) {
		return readLong(resultSet);
	}
}
