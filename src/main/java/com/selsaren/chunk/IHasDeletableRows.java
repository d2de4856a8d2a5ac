package com.selsaren.chunk;

/**
 * A structure whose rows can be freed one by one.
 */
public interface IHasDeletableRows {

	/**
	 * Frees the given row, releasing the resources its values hold.
	 *
	 * @param row the row to free
	 */
	void freeRow(int row);

	/**
	 * Returns the number of rows freed so far.
	 *
	 * @return the number of freed rows
	 */
	int getFreeRows();

}
