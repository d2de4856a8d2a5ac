/*
 * Reads a column as an int and converts it with a caller-supplied function. A SQL NULL gives the
 * default value instead.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.IntFunction;

public class CustomReaderFromInt<T> extends ASingleResultSetReader {

    private final T defaultValue;
    private final IntFunction<T> readerFunction;

    public CustomReaderFromInt(int index, T defaultValue, IntFunction<T> readerFunction) {
        super(index);
        this.defaultValue = defaultValue;
        this.readerFunction = readerFunction;
    }

    @Override
    public T read(ResultSet response) {
        try {
            // getInt returns 0 for NULL, so wasNull is what separates a real 0 from a missing
            // value.
            final int value = response.getInt(this.getIndex());
            if (response.wasNull()) {
                // The default is returned as is; readerFunction is never applied to NULL.
                return this.defaultValue;
            }
            return this.readerFunction.apply(value);
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, response, getIndex());
        }
    }
}
