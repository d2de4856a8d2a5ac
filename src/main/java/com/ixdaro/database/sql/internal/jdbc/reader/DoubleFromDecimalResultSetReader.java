/*
 * Reads a decimal column with getBigDecimal and returns it as a double, with SQL NULL read as 0.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DoubleFromDecimalResultSetReader extends ASingleResultSetReader {

    public DoubleFromDecimalResultSetReader(int index) {
        super(index);
    }

    @Override
    public double readDouble(ResultSet resultSet) {
        try {
            final BigDecimal decimal = resultSet.getBigDecimal(this.getIndex());
            // NULL becomes 0d; doubleValue rounds to the nearest double, so digits beyond double
            // precision are lost.
            return decimal == null ? 0d : decimal.doubleValue();
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, getIndex());
        }
    }

    @Override
    public Object read(ResultSet resultSet) {
        return this.readDouble(resultSet);
    }
}
