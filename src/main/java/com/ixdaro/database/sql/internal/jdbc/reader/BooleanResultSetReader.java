/*
 * Reads a boolean column with ResultSet.getBoolean; read returns the same value boxed.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BooleanResultSetReader extends ASingleResultSetReader {

    public BooleanResultSetReader(int index) {
        super(index);
    }

    @Override
    public boolean readBoolean(ResultSet resultSet) {
        try {
            // SQL NULL comes back as false, since getBoolean returns false for NULL and no wasNull
            // check is made.
            return resultSet.getBoolean(this.getIndex());
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
        }
    }

    @Override
    public Object read(ResultSet resultSet) {
        return this.readBoolean(resultSet);
    }
}
