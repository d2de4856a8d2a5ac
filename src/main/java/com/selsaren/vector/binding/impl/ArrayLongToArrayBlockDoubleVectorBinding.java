/*
 * Adds, subtracts, copies or combines the elements of a long array vector into the double block
 * behind a block vector, index by index. Each operation casts its arguments and calls checkIndex
 * on the left vector for the right length. It then takes the left block and position, re-reading
 * them through the volatile getters until ABlockVector.validateBlock accepts the pair. Right
 * element i goes to the block offset plus i, so all elements land in that one block.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Wrong argument types fail at the casts with ClassCastException before any write.
 */
public class ArrayLongToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each long of right to the slot at the same index of left; since the slots hold doubles,
	 * integers above 2^53 in magnitude can round, for example 9007199254740993 adds as
	 * 9007199254740992.
	 */
	@Override
	public void plus(IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		// Runs before the block is fetched, so whatever it rejects is rejected before any slot
		// changes; an empty right vector still goes through this check and the block lookup.
		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// Only when the plain reads fail validation are both values re-read through the volatile
		// getters; the loop has no bound and exits only when a block and position that pass
		// validation are seen together.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		// Offset of the left vector's position inside its block; right element i goes to
		// lftBlockAddr + i, so if it is 8 then elements 0, 1, 2 update slots 8, 9, 10.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					rghtArray[i]);
		}
	}

	/**
	 * Math.max works on longs, so right values 3, -2, 5 add 3, 0, 5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Adds only the negative part of each right element, so right values 3, -2, 5 add 0, -2, 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negated long; negation happens in long arithmetic, so Long.MIN_VALUE
	 * negates to itself and is added rather than subtracted.
	 */
	@Override
	public void minus(IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					-rghtArray[i]);
		}
	}

	/**
	 * Subtracts only positive right elements: values 3, -2, 5 add -3, 0, -5.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					-Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Negates the non-positive part, so right values 3, -2, 5 add 0, 2, 0; a negative element
	 * raises its left slot by its magnitude.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					-Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Overwrites the rghtLen slots starting at the block offset with the right values, ignoring
	 * their previous contents; slots past that length are not written.
	 */
	@Override
	public void copyFrom(IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.writeDouble(
					lftBlockAddr + i,
					rghtArray[i]);
		}
	}

	/**
	 * Returns false for every pair without reading either vector.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the double operator form of apply is implemented for this pairing; the int, long and
	 * float forms throw UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Stores operator(current left value, right value) at each index; it reads the block only once
	 * and hands off to slowApplyAsDouble when that read fails validation.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final ArrayDoubleVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		// The slow path repeats the casts and checkIndex, then waits on the volatile reads; no
		// element has been touched before this hand-off.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads slot lftBlockAddr + i, passes it as the first operand with rghtArray[i] as the second,
	 * and writes the result back; with a subtracting operator, slot value 10.0 and right value 4
	 * become 6.0. The read and the write are separate calls on the block.
	 */
	public static void applyOperation(int i,
			DoubleBinaryOperator operator,
			long[] rghtArray,
			ArrayDoubleVector lftBlock,
			int lftBlockAddr) {
		lftBlock.writeDouble(
				lftBlockAddr + i,
				operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtArray[i]));
	}
}
