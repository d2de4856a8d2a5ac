package com.selsaren.bitmap;

/**
 * An iterator over increasing primitive integers, that can look at the next value without consuming it.
 */
public interface IIntIterator {

	/**
	 * @return true if there is at least one more value
	 */
	boolean hasNext();

	/**
	 * Returns the next value and moves past it.
	 *
	 * @return the next value
	 */
	int next();

	/**
	 * Returns the next value without moving past it.
	 *
	 * @return the next value
	 */
	int peek();

}
