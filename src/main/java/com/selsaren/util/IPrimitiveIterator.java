package com.selsaren.util;

import com.selsaren.vector.ITransientVector;

/**
 * Iterator over primitive values, read with the method of their type.
 */
public interface IPrimitiveIterator {

	/**
	 * @return <code>true</code> if there is a next value
	 */
	boolean hasNext();

	/**
	 * @return the next value, as an int
	 */
	int nextInt();

	/**
	 * @return the next value, as a long
	 */
	long nextLong();

	/**
	 * @return the next value, as a float
	 */
	float nextFloat();

	/**
	 * @return the next value, as a double
	 */
	double nextDouble();

	/**
	 * @return the values still to iterate, as a vector
	 */
	ITransientVector getUnderlyingArray();

}
