/*
 * Reads several numeric columns of one row into a single double vector. The columns are taken in
 * the order of the configured indices.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DoubleArrayVectorResultSetReader extends MultiResultSetReader {

    public DoubleArrayVectorResultSetReader(List<Integer> indices) {
        super(indices);
    }

    @Override
    public IVector read(ResultSet resultSet) {
        // One slot per index; for example, indices [3, 5] put column 3 in values[0] and column 5
        // in values[1].
        final double[] values = new double[getSize()];
        // Tracks the column being read, so a failure is reported against that exact column.
        int currentIndex = 0;

        try {

            for (int i = 0; i < this.getSize(); i++) {
                currentIndex = this.getIndices().get(i);
                // A SQL NULL becomes 0.0, since getDouble is not followed by a wasNull check.
                values[i] = resultSet.getDouble(currentIndex);
            }
        } catch (SQLException e) {
            throw IResultSetReader.wrapError(e, resultSet, currentIndex);
        }
        return new ArrayDoubleVector(values);
    }
}
