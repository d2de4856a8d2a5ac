package com.selsaren.column;

import com.selsaren.store.impl.ChunkSet;

/**
 * A cursor over a composite column, moved by the chunks of the column onto their rows.
 */
public interface IInternalCompositeColumnCursor extends ICompositeColumnCursor {

	/**
	 * Points the cursor at a row of a chunk set.
	 *
	 * @param chunkSet the chunk set holding the sub-columns
	 * @param chunkRow the row in the chunk set
	 */
	void move(ChunkSet chunkSet, int chunkRow);

}
