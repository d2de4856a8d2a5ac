/*
 * Reads a SQL date column and returns it as a LocalDate, or null when the column is NULL.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

public class DateResultSetReader extends ASingleResultSetReader {

    public DateResultSetReader(int index) {
        super(index);
    }

    @Override
    public LocalDate read(ResultSet resultSet) {
        try {
            final Date date = resultSet.getDate(this.getIndex());
            // getDate returns null for SQL NULL, so toLocalDate is called only on a real value.
            return date == null ? null : date.toLocalDate();
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
        }
    }
}
