package com.selsaren.index;

/**
 * An array of integers, read by index. Indexes that hold no value read as the {@link #getEmptyValue() empty value}.
 */
public interface IIntegerArray {

	/**
	 * @param index an index of the array
	 * @return the value at that index, the empty value if there is none
	 */
	int getValue(int index);

	/**
	 * Reads the values at several indexes.
	 *
	 * @param indexes the indexes to read
	 * @param values receives the value of each index, at the same position
	 * @param numIndexes the number of indexes to read
	 */
	void transferValues(int[] indexes, int[] values, int numIndexes);

	/**
	 * @return the size of the array: one more than the last index holding a value
	 */
	int size();

	/**
	 * @return the value read at the indexes holding no value
	 */
	int getEmptyValue();

}
