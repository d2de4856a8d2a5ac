/*
 * Reads a long column through a LongResultSetReader and narrows it to an int.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import java.sql.ResultSet;

public class IntFromLongResultSetReader extends ASingleResultSetReader {

    private final LongResultSetReader longReader;

    public IntFromLongResultSetReader(int index) {
        super(index);
        this.longReader = new LongResultSetReader(index);
    }

    @Override
    public int readInt(ResultSet resultSet) {
        final long longValue = (Long) longReader.read(resultSet);
        // toIntExact throws ArithmeticException outside the int range; for example, 3000000000
        // throws, while 42 returns 42.
        return Math.toIntExact(longValue);
    }

    @Override
    public Object read(ResultSet resultSet) {
        return this.readInt(resultSet);
    }
}
