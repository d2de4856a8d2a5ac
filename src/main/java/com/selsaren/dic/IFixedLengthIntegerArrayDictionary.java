package com.selsaren.dic;

/**
 * A dictionary of integer arrays that all have the same length.
 */
public interface IFixedLengthIntegerArrayDictionary extends IWritableIntegerArrayDictionary {

	/**
	 * @return the length of every key
	 */
	int getPointLength();

	/**
	 * @return true if the dictionary keeps no reference to the arrays given to map, which can be reused
	 */
	boolean canReuseInput();

	@Override
	default int readLength(final int pointPosition) {
		// Every key has the same length, so the position is not needed.
		return getPointLength();
	}

	@Override
	IFixedLengthIntegerArrayDictionary clone();

}
