package com.selsaren.vector;

/**
 * A vector whose memory is reference counted: it is released once its last reference is.
 */
public interface IReleasableVector extends IVector {

	/**
	 * Adds a reference to this vector.
	 */
	void acquireReference();

	/**
	 * Removes a reference to this vector, releasing its memory when none is left.
	 */
	void releaseReference();

	/**
	 * Moves this vector out of memory that is mostly garbage, if its memory is. Vectors that do
	 * not share their memory have nothing to move.
	 */
	default void collect() {
	}

}
