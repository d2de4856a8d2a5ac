/*
 * Applies element-wise arithmetic, copying, comparison and a caller-supplied long operator from an
 * array-backed long vector (right) onto a block-backed long vector (left), changing left in place.
 * Every operation casts both arguments and checks that right's length fits left. It then gets
 * left's current block and position as a pair that passes ABlockVector.validateBlock before
 * touching any element. Element i of right maps to slot getBlockPosition(position) + i inside that
 * block, accessed through readLong, writeLong and addLong. Only the long operator path is
 * supported; the int, double and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields; each method works only on its arguments, so one instance can serve any pair
 * of vectors.
 */
public class ArrayLongToArrayBlockLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The casts throw ClassCastException for vectors of other kinds, before any element is
		// changed.
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		// The plain reads are tried first. Only if that pair fails validation does the code use
		// the volatile getters, retrying until a block and position read together pass the check.
		// The loop has no limit and spins on the calling thread.
		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Both values are reread in each iteration, so the block and position used below are
			// exactly the pair that passed validateBlock.
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		// Computed once from the validated position and offset by i in the loop, so left's
		// elements are taken as consecutive slots of this single block.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Positive value only
			lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negative value only
			lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Subtraction is done by adding the negation through addLong; in Java, negating
			// Long.MIN_VALUE gives Long.MIN_VALUE.
			lftBlock.addLong(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// As in the other methods, the size check runs before the block is read, so a mismatch
		// throws without changing left.
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Positive value only
			lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negative value only
			lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// writeLong overwrites each slot instead of accumulating into it as the plus and minus
			// methods do.
			lftBlock.writeLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared before the casts, so vectors of different length return false even if
		// they are not of the expected types.
		if (right.size() != left.size()) {
			return false;
		}

		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Returns at the first differing element; with two empty vectors the loop never runs
			// and the result is true.
			if (rghtArray[i] != lftBlock.readLong(lftBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Int, double and float operators are not supported for long storage; callers must use
		// applyAsLong.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {

		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		// Unlike the other methods, the block and position are read once and kept final. If they
		// fail validation, the whole call goes to slowApplyAsLong, which repeats the cast and size
		// check and then spins. A valid first read therefore skips the retry loop entirely.
		final ArrayLongVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsLong(left, right, operator);
			return;
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Each element is read, passed to the operator with left first and right second, and
			// written back.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slow path for {@link #applyAsLong(IVector, IVector, LongBinaryOperator)}.
	 *
	 * <p>
	 * In case the current block of the left vector is not valid, the operation is performed in the slow way.
	 * </p>
	 *
	 * @param left
	 *            the left vector
	 * @param right
	 *            the right vector
	 * @param operator
	 *            the operator
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		// Starts again from the plain reads, because the block may have become valid between the
		// failed check in applyAsLong and this call.
		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Same per-element step as the fast path, so both paths give identical results once a
			// valid block is found.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Wrapper for the operator.
	 *
	 * @param i
	 *            the index
	 * @param operator
	 *            the operator
	 * @param rghtArray
	 *            the right array
	 * @param lftBlock
	 *            the left vector
	 * @param lftBlockAddr
	 *            the position to use for the operation
	 */
	public static void applyOperation(
			final int i,
			final LongBinaryOperator operator,
			final long[] rghtArray,
			final ArrayLongVector lftBlock,
			final int lftBlockAddr) {
		// The left slot is read before the write, so the operator receives the current left value
		// first and the right value second. For example, (a, b) -> a * b with left 3 and right 4
		// stores 12 in the left slot.
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtArray[i]));
	}

}
