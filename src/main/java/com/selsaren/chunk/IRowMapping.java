package com.selsaren.chunk;

import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * Interface for objects that associate rows from the global space of a datastore to the local space of a chunk or a
 * chunk index.
 *
 *
 */
public interface IRowMapping extends IMemoryMonitored {

	/**
	 * Return value for {@link #get(int)} when no mapping is registered.
	 */
	int NO_ROW = -1;

	/**
	 * Returns the physical chunk or chunk index row mapped to a global datastore row.
	 *
	 * @param row the global datastore row to map.
	 * @return the physical chunk or chunk index row mapped to the given global datastore row or {@link #NO_ROW} if
	 *         there is no mapping
	 */
	int get(int row);

	/**
	 * Returns the physical chunk or chunk index row mapped to a global datastore row.
	 *
	 * @param row the global datastore row to map.
	 * @param defaultPhysicalRow the value to return if no physical row is mapped
	 * @return the physical chunk or chunk index row mapped to the given global datastore row if there is one or
	 *         {@code defaultPhysicalRow} otherwise
	 */
	int getOrDefault(int row, int defaultPhysicalRow);

	/**
	 * Returns the size of the mapping.
	 *
	 * @return the size of the mapping.
	 */
	int size();

	/**
	 * Frees the memory and resources used by this mapping.
	 *
	 * @return the frees as a {@link Runnable} in case we want to free the mappings asynchronously
	 */
	Runnable destroy();

	/**
	 * Writable version of {@link IRowMapping}.
	 *
	 */
	public interface IWritableRowMapping extends IRowMapping {

		/**
		 * Maps a datastore row to a relative row in a table, a list of values, etc.
		 *
		 * @param datastoreRow the global datastore row
		 * @param targetRow the relative row (e.g. table, cube, etc.)
		 */
		void map(int datastoreRow, int targetRow);

	}

}
