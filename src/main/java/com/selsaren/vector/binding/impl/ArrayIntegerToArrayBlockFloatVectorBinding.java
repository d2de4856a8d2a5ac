/*
 * Applies the values of an int-array vector to a block-backed float vector, updating the left
 * operand in place through addFloat, writeFloat or a FloatBinaryOperator. Each working method
 * casts both operands, checks the left range from 0 to the right's size, then takes the left's
 * block and position and, if ABlockVector.validateBlock rejects them, keeps re-reading both
 * through the volatile getters until it accepts. The position becomes a base offset in the block,
 * and right element i is applied at base + i. applyAsFloat is the only operator-taking method with
 * a body; it uses the first read when valid and otherwise defers to slowApplyAsFloat, and both
 * call applyOperation per element.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} for the binding between {@link ArrayIntegerVector} and
 * {@link ArrayFloatVector}.
 */
public class ArrayIntegerToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right int to the left float at the same index; with an empty right the loop writes
	 * nothing.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Block and position are re-read as a pair through the volatile getters for as long as
		// validateBlock rejects them; the loop has no bound, so it returns only once a valid pair
		// is seen.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		// Base offset in the block for the left's element 0; the loop writes at this offset plus
		// i.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Each int is widened to float, which is exact only up to a magnitude of 2^24:
			// 16777217 becomes 16777216.0f before it is added.
			lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Adds only positive right values: for 7 and -2, Math.max(0, v) gives 7 and 0, so only the
	 * first left element changes.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Adds only negative right values: for 7 and -2, Math.min(0, v) gives 0 and -2, so the second
	 * left element drops by 2.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negated int, reusing addFloat.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/**
	 * Removes only positive right values: for 7 and -2, -Math.max(0, v) gives -7 and 0.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Removes only negative right values, which raises the left: for 7 and -2, -Math.min(0, v)
	 * gives 0 and 2.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Writes instead of adding, so left elements 0 to rghtLen - 1 end up equal to the right's ints
	 * as floats, and later left elements keep their values.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	// The following binary operations (except float) are not implemented.

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator binop) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: if the plain-getter pair validates at once, it is used directly without the
	 * volatile re-read loop.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator binop) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final ArrayFloatVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// The fallback redoes the casts and the range check itself rather than reusing the
			// values read above.
			slowApplyAsFloat(left, right, binop);
			return;
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, binop, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Loops on the volatile getters until the block and position validate, and only then applies
	 * binop to every element.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator binop) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Re-read block and position until they are consistent
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, binop, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads the left float at lftBlockAddr + i as the first operand and passes the widened right
	 * int as the second, then writes the result to the same offset; with binop (a, b) -> a - b,
	 * left 4.5f and right 2, it stores 2.5f.
	 */
	public static void applyOperation(int i, final FloatBinaryOperator binop, final int[] rghtArray, final ArrayFloatVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeFloat(
				lftBlockAddr + i,
				binop.applyAsFloat(
						lftBlock.readFloat(lftBlockAddr + i),
						rghtArray[i]));
	}
}
