/*
 * Base for readers that each read exactly one column, identified by a fixed index given at
 * construction.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ASingleResultSetReader implements IResultSetReader {

    private final int index;

    /**
     * Must be called right after the getter that produced value, because wasNull reports on the
     * last column read; a getInt that returned 0 for SQL NULL yields defaultValue instead.
     */
    public final <T> T resolveNullableValue(ResultSet resultSet, T value, @Nullable T defaultValue) {
        try {
            if (!resultSet.wasNull()) {
                return value;
            } else {
                return defaultValue;
            }
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, this.index);
        }
    }

    public ASingleResultSetReader(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
