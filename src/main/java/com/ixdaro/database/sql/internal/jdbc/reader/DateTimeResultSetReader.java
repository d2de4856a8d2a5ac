/*
 * Reads a SQL timestamp column and returns it as a LocalDateTime, or null when the column is NULL.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class DateTimeResultSetReader extends ASingleResultSetReader {

    public DateTimeResultSetReader(int index) {
        super(index);
    }

    @Override
    public LocalDateTime read(ResultSet resultSet) {
        try {
            final Timestamp jdbcTimestamp = resultSet.getTimestamp(this.getIndex());
            // getTimestamp returns null for SQL NULL, so the conversion is skipped and null passes
            // through.
            return jdbcTimestamp == null ? null : jdbcTimestamp.toLocalDateTime();
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
        }
    }
}
