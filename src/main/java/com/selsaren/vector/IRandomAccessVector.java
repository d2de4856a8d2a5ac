package com.selsaren.vector;

/**
 * A vector whose values are read and written by position in constant time.
 */
public interface IRandomAccessVector extends IVector {

	/**
	 * A view of a range of a vector read by position is read by position as well.
	 */
	@Override
	IRandomAccessVector subVector(int start, int end);

}
