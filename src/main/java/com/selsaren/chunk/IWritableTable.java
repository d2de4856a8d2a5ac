package com.selsaren.chunk;

/**
 * A table of values read and written by row and column.
 */
public interface IWritableTable extends ITable {

	/**
	 * Returns the number of columns of this table.
	 *
	 * @return the number of columns
	 */
	int getColumnCount();

	/** Writes the value at the given row and column. */
	void write(int row, int column, Object value);

	/** Writes a boolean at the given row and column. */
	void writeBoolean(int row, int column, boolean value);

	/** Writes an int at the given row and column. */
	void writeInt(int row, int column, int value);

	/** Writes a long at the given row and column. */
	void writeLong(int row, int column, long value);

	/** Writes a double at the given row and column. */
	void writeDouble(int row, int column, double value);

	/** Writes a float at the given row and column. */
	void writeFloat(int row, int column, float value);

}
