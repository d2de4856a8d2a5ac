/*
 * Reads several columns of the current row with getLong into one long array and wraps it in an
 * ArrayLongVector.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class LongArrayVectorResultSetReader extends MultiResultSetReader {

	/**
	 * Constructor.
	 *
	 * @param indices
	 */
	public LongArrayVectorResultSetReader(List<Integer> indices) {
		super(indices);
	}

	@Override
	public IVector read(ResultSet resultSet) {
		// The slot order follows the index list, not column order: indices [3, 1] give {column 3,
		// column 1}.
		long[] values = new long[getSize()];
		int currentIndex = 0;

		try {
			for (int i = 0; i < getSize(); i++) {
				// The index is kept outside the loop so a failure reports the column being read.
				currentIndex = getIndices().get(i);
				values[i] = resultSet.getLong(currentIndex);
			}
		} catch (SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, currentIndex);
		}
		return new ArrayLongVector(values);
	}
}
