package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

import gnu.trove.map.TIntIntMap;

/**
 * The changes made on an integer array during a transaction. Reads see these changes.
 */
public interface IIntegerArrayTransaction extends IIntegerArray, ITransaction {

	/**
	 * @param index an index of the array
	 * @param value the new value at that index
	 */
	void set(int index, int value);

	/**
	 * Empties the array: the transaction starts again from an empty array.
	 */
	void reset();

	/**
	 * @return the values, before the transaction, of the indexes it changed
	 */
	TIntIntMap getDelta();

	/**
	 * @return the new values of the indexes the transaction changed
	 */
	TIntIntMap getNewDelta();

}
