/*
 * Reads an integer column and turns it into a boolean, delegating the integer read to an
 * IntResultSetReader on the same index.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import java.sql.ResultSet;

public class BooleanFromIntResultSetReader extends ASingleResultSetReader {

    private final IntResultSetReader intReader;

    public BooleanFromIntResultSetReader(int index) {
        super(index);
        this.intReader = new IntResultSetReader(index);
    }

    @Override
    public boolean readBoolean(ResultSet resultSet) {
        final int intValue = (Integer) this.intReader.read(resultSet);
        // Any value of 1 or more is true, while 0 and negatives are false; for example, 2 gives
        // true and -1 gives false.
        return intValue >= 1;
    }

    @Override
    public Object read(ResultSet resultSet) {
        return this.readBoolean(resultSet);
    }
}
