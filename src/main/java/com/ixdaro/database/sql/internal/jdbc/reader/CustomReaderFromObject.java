/*
 * Reads a column with getObject and converts it with a caller-supplied function. A SQL NULL gives
 * the default value instead.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

public class CustomReaderFromObject<T> extends ASingleResultSetReader {

    private final T defaultValue;
    private final Function<Object, T> readerFunction;

    public CustomReaderFromObject(int index, T defaultValue, Function<Object, T> readerFunction) {
        super(index);
        this.defaultValue = defaultValue;
        this.readerFunction = readerFunction;
    }

    @Override
    public T read(ResultSet response) {
        try {
            Object value = response.getObject(getIndex());
            // wasNull is checked right after getObject, so NULL returns the default and never
            // reaches readerFunction.
            if (response.wasNull()) {
                return this.defaultValue;
            }
            // The function receives whatever Java type the driver returns for the column.
            return this.readerFunction.apply(value);
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, response, getIndex());
        }
    }
}
