package com.selsaren.column;

import com.selsaren.chunk.IWritableBuffer;

/**
 * A cursor over a row of a composite column: the position given to its read and write methods is
 * the index of a sub-column.
 */
public interface ICompositeColumnCursor extends IWritableBuffer {

	/**
	 * Moves the cursor to the given row of the column.
	 *
	 * @param position the row
	 */
	void moveToRow(int position);

	/**
	 * Moves the cursor to the given row and resets its values to the defaults of the column.
	 *
	 * @param position the row
	 */
	void resetValues(int position);

}
