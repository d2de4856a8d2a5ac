/*
 * Reads a SQL Server datetimeoffset column as a ZonedDateTime, using the driver's own result set
 * accessor instead of the generic JDBC getters.
 */
package com.ixdaro.database.transactsql.private_.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.microsoft.sqlserver.jdbc.SQLServerResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import microsoft.sql.DateTimeOffset;

/**
 * Transact SQL specific reader for {@link java.sql.Types#TIMESTAMP_WITH_TIMEZONE}
 *
 */
public class DateTimeOffsetResultSetReader extends ASingleResultSetReader {

	/**
	 * Creates an instance of {@link DateTimeOffsetResultSetReader}.
	 * 
	 * @param index the index to read.
	 */
	public DateTimeOffsetResultSetReader(int index) {
		super(index);
	}

	@Override
	public ZonedDateTime read(final ResultSet resultSet) {
		try {
			// The result set must be the driver's SQLServerResultSet itself, or this cast fails.
			final DateTimeOffset dateTimeOffset = ((SQLServerResultSet)resultSet).getDateTimeOffset(getIndex());
			// A SQL NULL gives null. Otherwise the zone of the result is the fixed offset stored
			// in the value, so a +02:00 value yields a ZonedDateTime in zone +02:00.
			return dateTimeOffset == null ? null : dateTimeOffset.getOffsetDateTime().toZonedDateTime();
		} catch (final SQLException e) {
			// The driver error is rethrown wrapped, together with the result set and column index.
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}
}
