package com.selsaren.column;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IChunkComposite;

/**
 * A writable column whose values are rows of several sub-columns.
 */
public interface ICompositeColumn extends ICompositeReadableColumn, IColumn<Object> {

	/**
	 * Returns the chunk holding the given row.
	 *
	 * @param position the row
	 * @return the chunk of the row
	 */
	IChunkComposite getChunk(int position);

	/**
	 * Copies the values of the sub-columns into a row.
	 *
	 * @param row the row
	 * @param value the values, one per sub-column
	 */
	void copy(int row, IArrayReader value);

}
