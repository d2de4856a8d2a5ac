package com.selsaren.column;

import com.selsaren.chunk.ITable;

import java.util.List;

/**
 * A table whose columns are named.
 */
public interface IColumnarTable extends ITable {

	/**
	 * Returns the names of the columns, in column order.
	 *
	 * @return the column names
	 */
	List<String> getColumnNames();

	/**
	 * Returns the index of the column of the given name.
	 *
	 * @param columnName the name of the column
	 * @return its index, or -1 if no column has this name
	 */
	int getColumnIndex(String columnName);

}
