/*
 * Wraps a single-column reader and lets its result through only if the same column, read again as
 * text, contains no "null". A null result from the wrapped reader is returned without the text
 * check.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;

public class JsonArrayStrictPrimitiveResultSetReader extends ASingleResultSetReader {

    private final IResultSetReader underlyingReader;
    private final StringResultSetReader stringReader;

    /**
     * Private so that instances are made through wrap; the string reader is bound to the wrapped
     * reader's column.
     */
    private JsonArrayStrictPrimitiveResultSetReader(ASingleResultSetReader underlyingReader) {
        super(underlyingReader.getIndex());

        this.underlyingReader = underlyingReader;
        this.stringReader = new StringResultSetReader(underlyingReader.getIndex());
    }

    public static JsonArrayStrictPrimitiveResultSetReader wrap(ASingleResultSetReader reader) {
        return new JsonArrayStrictPrimitiveResultSetReader(reader);
    }

    @Override
    public Object read(ResultSet resultSet) {
        final Object result = this.underlyingReader.read(resultSet);

        // A null result is returned at once, so the column is not read a second time.
        if (result == null) {
            return null;
        }

        // The check runs after the underlying read and reads the same column again, this time as a
        // string.
        checkJsonDataForNulls(resultSet);

        return result;
    }

    private void checkJsonDataForNulls(ResultSet resultSet) {
        final String jsonData = this.stringReader.read(resultSet);
        if (hasNullValues(jsonData)) {
            // Any match fails the whole read with IllegalStateException instead of returning the
            // value.
            throw new IllegalStateException("Nulls received instead of primitive values");
        }
    }

    private boolean hasNullValues(String json) {
        // A plain substring test, so for example "[1,null,3]" is rejected and "[1,2,3]" is
        // accepted.
        return json.contains("null");
    }
}
