package com.selsaren.bitmap;

/**
 * A bitmap whose bits can also be cleared one by one.
 */
public interface IClearableBitmap extends IBitmap {

	/**
	 * Clears the bit at the given position.
	 *
	 * @param i the position of the bit
	 */
	void clear(int i);

	/**
	 * Sets, in this bitmap, every bit set in the given bitmap.
	 *
	 * @param bitmap a bitmap of the same implementation
	 */
	void bulkSet(IClearableBitmap bitmap);

	/**
	 * Sets all the bits from first to last, both included.
	 *
	 * @param first the first position
	 * @param last the last position
	 */
	void setRange(int first, int last);

	/**
	 * These covariant return types let callers keep a clearable bitmap from a copy or a logical
	 * operation without a cast.
	 */
	@Override
	IClearableBitmap clone();

	@Override
	IClearableBitmap and(IBitmap operand);

	@Override
	IClearableBitmap or(IBitmap operand);

	@Override
	IClearableBitmap xor(IBitmap operand);

	@Override
	IClearableBitmap andNot(IBitmap operand);

}
