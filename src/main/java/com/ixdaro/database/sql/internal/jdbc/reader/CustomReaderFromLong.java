/*
 * Reads a column as a long and converts it with a caller-supplied function. A SQL NULL gives the
 * default value instead.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.LongFunction;

public class CustomReaderFromLong<T> extends ASingleResultSetReader {

    private final T defaultValue;
    private final LongFunction<T> readerFunction;

    public CustomReaderFromLong(int index, T defaultValue, LongFunction<T> readerFunction) {
        super(index);
        this.defaultValue = defaultValue;
        this.readerFunction = readerFunction;
    }

    @Override
    public T read(ResultSet response) {
        try {
            // getLong returns 0 for NULL, so wasNull is what separates a real 0 from a missing
            // value.
            final long value = response.getLong(this.getIndex());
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
