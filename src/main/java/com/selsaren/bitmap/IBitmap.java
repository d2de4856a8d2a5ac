package com.selsaren.bitmap;

import java.io.Serializable;

/**
 * A set of non-negative integers, stored as a bitmap.
 * <p>
 * The logical operations need an operand of the same implementation as this bitmap.
 */
public interface IBitmap extends Serializable, Cloneable {

	/**
	 * @param i the position of a bit
	 * @return the value of the bit at that position
	 */
	boolean get(int i);

	/**
	 * Sets the bit at the given position.
	 *
	 * @param i the position of the bit
	 */
	void set(int i);

	/**
	 * Clears all the bits.
	 */
	void clear();

	/**
	 * @return true if no bit is set
	 */
	boolean isEmpty();

	/**
	 * @return the number of set bits
	 */
	int cardinality();

	/**
	 * @return the position of the highest set bit, -1 if there is none
	 */
	int getLast();

	/**
	 * Negates this bitmap, in place, on its first bits: bits at or after the given size are cleared.
	 *
	 * @param sizeInBits the number of bits to negate
	 */
	void not(int sizeInBits);

	/**
	 * Computes the logical AND of this bitmap and the operand into the result.
	 *
	 * @param operand the other bitmap
	 * @param result the bitmap receiving the result
	 */
	void and(IBitmap operand, IBitmap result);

	/**
	 * @param operand the other bitmap
	 * @return a new bitmap, the logical AND of this bitmap and the operand
	 */
	IBitmap and(IBitmap operand);

	/**
	 * Computes the logical OR of this bitmap and the operand into the result.
	 *
	 * @param operand the other bitmap
	 * @param result the bitmap receiving the result
	 */
	void or(IBitmap operand, IBitmap result);

	/**
	 * @param operand the other bitmap
	 * @return a new bitmap, the logical OR of this bitmap and the operand
	 */
	IBitmap or(IBitmap operand);

	/**
	 * Computes the logical XOR of this bitmap and the operand into the result.
	 *
	 * @param operand the other bitmap
	 * @param result the bitmap receiving the result
	 */
	void xor(IBitmap operand, IBitmap result);

	/**
	 * @param operand the other bitmap
	 * @return a new bitmap, the logical XOR of this bitmap and the operand
	 */
	IBitmap xor(IBitmap operand);

	/**
	 * Computes this bitmap AND NOT the operand into the result.
	 *
	 * @param operand the other bitmap
	 * @param result the bitmap receiving the result
	 */
	void andNot(IBitmap operand, IBitmap result);

	/**
	 * @param operand the other bitmap
	 * @return a new bitmap, this bitmap AND NOT the operand
	 */
	IBitmap andNot(IBitmap operand);

	/**
	 * Calls the procedure on each set bit, in increasing order, until it returns false.
	 *
	 * @param procedure the procedure to call
	 */
	void forEachBit(IMatchProcedure procedure);

	/**
	 * @return an iterator over the set bits, in increasing order
	 */
	IBitmapIterator getIterator();

	/**
	 * @return the memory used by this bitmap, in bytes
	 */
	long sizeInBytes();

	/**
	 * @return the memory used by the data of this bitmap, in bytes
	 */
	long dataSizeInBytes();

	/**
	 * @return a copy of this bitmap
	 */
	IBitmap clone();

	/**
	 * Writes the set bits of a bitmap.
	 *
	 * @param bitmap a bitmap
	 * @return the positions of its set bits, as <code>{1, 5, 9}</code>
	 */
	static String toString(final IBitmap bitmap) {
		// The output starts with the simple class name of the implementation, for example
		// "QFSBitmap{1, 5, 9}".
		final StringBuilder sb = new StringBuilder(bitmap.getClass().getSimpleName()).append('{');
		// The iterator returns set bits in increasing order, so the listed positions are always
		// sorted and each appears once.
		final IBitmapIterator it = bitmap.getIterator();
		// This flag puts the separator before every position but the first. An empty bitmap gives
		// the class name followed by "{}", with no separator.
		boolean first = true;
		while (it.hasNext()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(it.next());
			first = false;
		}
		// Only the iterator is used, so this works for any implementation. It visits every set
		// bit, and its cost grows with the cardinality, not with the highest position.
		return sb.append('}').toString();
	}

}
