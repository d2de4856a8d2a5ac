package com.ixdaro.tech.jdbc.internal.read;

import com.selsaren.vector.IVector;

import java.sql.Array;
import java.sql.SQLException;

/**
 * Reads a native SQL array, given by the driver, into an {@link IVector}.
 */
public abstract class AJdbcArrayReader {

	/**
	 * Reads the array.
	 *
	 * @param array the array, {@code null} for a null value
	 * @return the vector, {@code null} for a null value
	 * @throws SQLException if the driver cannot give the elements of the array
	 */
	public IVector read(final Array array) throws SQLException {
		// A SQL NULL column is read as a null vector, never as an empty one.
		if (array == null) {
			return null;
		}
		// Depending on the driver, getArray may give an array of primitives; toObjects turns it
		// into Object[] so subclasses see a single shape.
		return read(JdbcReaderUtils.toObjects(array.getArray()));
	}

	/**
	 * Turns the elements of the array into a vector.
	 *
	 * @param elements the elements of the array
	 * @return the vector, possibly {@code null}
	 */
	protected abstract IVector read(Object[] elements);
}
