package com.selsaren.chunk;

/**
 * A table of values read by row and column.
 */
public interface ITable {

	/**
	 * Returns the column at the given index.
	 *
	 * @param columnIndex the index of the column
	 * @return the column
	 */
	IArray getColumn(int columnIndex);

	/** Whether the value at the given row and column is null. */
	boolean isNull(int row, int column);

	/** Reads the value at the given row and column. */
	Object read(int row, int column);

	/** Reads the value at the given row and column as a boolean. */
	boolean readBoolean(int row, int column);

	/** Reads the value at the given row and column as an int. */
	int readInt(int row, int column);

	/** Reads the value at the given row and column as a long. */
	long readLong(int row, int column);

	/** Reads the value at the given row and column as a double. */
	double readDouble(int row, int column);

	/** Reads the value at the given row and column as a float. */
	float readFloat(int row, int column);

}
