package com.ixdaro.chunks.cells;

import com.ixdaro.util.cells.IReadableCell;

/**
 * A cell reading the values of an array, one position at a time.
 */
public interface IReadableArrayCursor extends IReadableCell {

	/**
	 * Moves the cursor to the given position of the array.
	 *
	 * @param position the position to read
	 */
	void moveToPosition(int position);

}
