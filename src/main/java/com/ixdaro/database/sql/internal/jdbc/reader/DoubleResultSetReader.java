/*
 * Reads a column with getDouble; read returns the same value boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DoubleResultSetReader extends ASingleResultSetReader {

    public DoubleResultSetReader(int index) {
        super(index);
    }

    @Override
    public double readDouble(ResultSet resultSet) {
        try {
            // A SQL NULL comes back as 0.0, since there is no wasNull check.
            return resultSet.getDouble(this.getIndex());
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
        }
    }

    @Override
    public Object read(ResultSet resultSet) {
        return this.readDouble(resultSet);
    }
}
