package com.selsaren.column;

/**
 * A column whose values are rows of several sub-columns, read through a cursor.
 */
public interface ICompositeReadableColumn {

	/**
	 * Creates a cursor over the rows of this column.
	 *
	 * @return the cursor
	 */
	ICompositeColumnCursor createCursor();

}
