package com.selsaren.bitmap;

/**
 * An iterator over the set bits of a bitmap.
 */
public interface IBitmapIterator extends IIntIterator {

	/**
	 * Moves the iterator back to its first bit.
	 */
	void rewind();

	/**
	 * Moves the iterator forward so that the next bit returned is the first set bit at or after the target.
	 *
	 * @param target the position to jump to
	 */
	void jumpTo(int target);

}
