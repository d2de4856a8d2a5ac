/*
 * Reads a native SQL array column with ResultSet.getArray at the reader's index. It hands the
 * array to a JDBC array reader that converts it into an IVector.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.tech.jdbc.internal.read.AJdbcArrayReader;
import com.selsaren.vector.IVector;

import java.sql.ResultSet;

public abstract class ANativeArrayResultSetReader extends ASingleResultSetReader {

    private final AJdbcArrayReader jdbcArrayReader;

    protected ANativeArrayResultSetReader(int index, AJdbcArrayReader jdbcArrayReader) {
        super(index);
        this.jdbcArrayReader = jdbcArrayReader;
    }

    @Override
    public final IVector read(ResultSet resultSet) {
        try {
            // Any exception, whether from getArray or from the array reader, is wrapped together
            // with the result set and column index.
            return this.jdbcArrayReader.read(resultSet.getArray(this.getIndex()));
        } catch (Exception e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
        }
    }
}
