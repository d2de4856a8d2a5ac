package com.selsaren.bitmap;

/**
 * A procedure called on each set bit of a bitmap.
 */
public interface IMatchProcedure {

	/**
	 * Called on a set bit.
	 *
	 * @param row the position of the set bit
	 * @return true to go on with the next bit, false to stop
	 */
	boolean match(int row);

}
