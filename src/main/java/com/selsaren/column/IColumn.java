package com.selsaren.column;

import com.selsaren.chunk.IWritableArray;

/**
 * A column of values that grows by chunks.
 *
 * @param <K> the type of the values
 */
public interface IColumn<K> extends IWritableArray {

	/**
	 * Makes the column hold at least the given number of rows.
	 *
	 * @param capacity the number of rows needed
	 * @return the capacity of the column afterwards
	 */
	int ensureCapacity(int capacity);

	/**
	 * Grows the column towards the given number of rows.
	 *
	 * @param targetCapacity the number of rows wanted
	 * @return the capacity of the column afterwards
	 */
	int growCapacity(int targetCapacity);

	/**
	 * Returns the number of rows the column holds.
	 *
	 * @return the capacity
	 */
	int getCapacity();

}
