package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

import gnu.trove.map.TIntLongMap;

/**
 * The changes made on a long array during a transaction. Reads see these changes.
 */
public interface ILongArrayTransaction extends ILongArray, ITransaction {

	/**
	 * @param index an index of the array
	 * @param value the new value at that index
	 */
	void set(int index, long value);

	/**
	 * Empties the array: the transaction starts again from an empty array.
	 */
	void reset();

	/**
	 * @return the values, before the transaction, of the indexes it changed
	 */
	TIntLongMap getDelta();

	/**
	 * @return the new values of the indexes the transaction changed
	 */
	TIntLongMap getNewDelta();

}
