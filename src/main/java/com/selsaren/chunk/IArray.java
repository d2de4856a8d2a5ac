package com.selsaren.chunk;

import com.ixdaro.chunks.cells.IReadableArrayCursor;

/**
 * Array that can be backed by chunk, table or in general any source of data.
 */
public interface IArray extends IArrayReader {

	/**
	 * Returns a new array cursor over this chunk.
	 *
	 * @return the built cursor
	 */
	IReadableArrayCursor createArrayCursor();

}
