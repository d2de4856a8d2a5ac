package com.selsaren.vector;

/**
 * A vector that is a view over another vector.
 */
public interface IDelegateVector extends IVector {

	/**
	 * Returns the vector this view reads.
	 *
	 * @return the underlying vector
	 */
	IVector getUnderlying();

}
