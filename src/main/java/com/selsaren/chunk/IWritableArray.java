package com.selsaren.chunk;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * Interface for objects that implement {@link IArray} and {@link IArrayWriter}.
 *
 */
public interface IWritableArray extends IArray, IArrayWriter, IMemoryMonitored {

	/**
	 * Creates an {@link IArrayCursor} to access the array, both reading and writing.
	 *
	 * @return the cursor
	 */
	@Override
	IArrayCursor createArrayCursor();

}
