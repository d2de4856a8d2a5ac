package com.ixdaro.table;

/**
 * A cursor over the rows of a table: once moved to a row, it reads the values of that row by column
 * position.
 */
public interface ITableCursor {

	/**
	 * Moves the cursor to a row.
	 *
	 * @param row the row
	 */
	void moveToRow(int row);

	/**
	 * @param position the column position
	 * @return whether the value of the column in the current row is {@code null}
	 */
	boolean isNull(int position);

	/**
	 * @param position the column position
	 * @return the value of the column in the current row
	 */
	Object read(int position);

	/**
	 * @param position the column position
	 * @return the value of the column in the current row, as a {@code boolean}
	 */
	boolean readBoolean(int position);

	/**
	 * @param position the column position
	 * @return the value of the column in the current row, as an {@code int}
	 */
	int readInt(int position);

	/**
	 * @param position the column position
	 * @return the value of the column in the current row, as a {@code long}
	 */
	long readLong(int position);

	/**
	 * @param position the column position
	 * @return the value of the column in the current row, as a {@code float}
	 */
	float readFloat(int position);

	/**
	 * @param position the column position
	 * @return the value of the column in the current row, as a {@code double}
	 */
	double readDouble(int position);
}
