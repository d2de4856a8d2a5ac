package com.selsaren.dic;

/**
 * A dictionary of integer arrays, which are also read as points.
 */
public interface IWritableIntegerArrayDictionary extends IWritableDictionary<int[]>, IPointList, Cloneable {

	/**
	 * Adds a key if it is not in the dictionary yet.
	 *
	 * @param key a key
	 * @return the hash of the key in the upper 32 bits, its position in the lower 32 bits
	 */
	long mapAndHash(int[] key);

	/**
	 * Adds a key if it is not in the dictionary yet.
	 *
	 * @param key a key
	 * @return the position of the key in the lower 32 bits, with flags above telling whether it was added
	 */
	long mapWithFlags(int[] key);

	/**
	 * @return a copy of this dictionary
	 */
	IWritableIntegerArrayDictionary clone();

}
