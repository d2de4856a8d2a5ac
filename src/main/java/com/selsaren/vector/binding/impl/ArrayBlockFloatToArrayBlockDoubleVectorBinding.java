/*
 * Performs element-wise arithmetic between a block vector of float arrays (the right operand) and
 * a block vector of double arrays (the left operand, which receives the results). The arithmetic
 * and copy methods share one setup: cast both operands, call checkIndex on the left with 0 and the
 * right's size, then resolve each side's current block and position. Resolving retries with
 * volatile getters until ABlockVector.validateBlock accepts the pair. The positions are then
 * turned into start offsets, and the code loops over the right's length, widening each float to
 * double and adding to or overwriting the left element in place. applyAsDouble tries one plain
 * read and falls back to slowApplyAsDouble, which repeats the whole setup with retries; the int,
 * long and float operator variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of the generic {@link IVectorBinding}.<br>
 * This class binds a block vector of {@link ArrayFloatVector} to a block vector of {@link ArrayDoubleVector}.
 */
public class ArrayBlockFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right float, widened to double, onto the left element at the same relative index.
	 * For example, with left start 4, right start 10 and a right size of 3, left offsets 4, 5 and
	 * 6 receive right offsets 10, 11 and 12.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		// The loop length comes from the right vector alone, so the left must hold that many
		// elements from its start; checkIndex runs before any block is read.
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// The first read uses the plain getters. Only when validateBlock rejects the
		// block/position pair does the loop switch to volatile getters, re-reading both together
		// until they are accepted. The loop has no bound, so it keeps spinning while validation
		// fails.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// The left side is resolved the same way, after the right and independently of it.
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		// getBlockPosition turns the long position into the int start offset inside the resolved
		// block; every element index in the loop is added to these offsets.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part of each right value: -2.5 adds 0 and 3.0 adds 3.0. Math.max
	 * returns NaN when given NaN, so a NaN right value still reaches the left.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each right value: -2.5 adds -2.5 and 3.0 adds 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts by adding the negated value; negating in float before widening gives the same
	 * double as negating after, since widening float to double is exact.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive part: a right 3.0 lowers the left by 3.0, while -2.5 leaves it
	 * unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * -min(0, v) is the magnitude of a negative right value, so -2.5 raises the left by 2.5 while
	 * 3.0 adds 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites, rather than adds to, the left elements in the range with the widened right
	 * values; left elements past the right's length keep their contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// writeDouble replaces the stored value, which is the only difference from the loop in
			// plus.
			lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Operators over int, long and float are not supported for this float-to-double pairing; each
	 * such method throws UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: blocks and positions are read once with the plain getters, and if either pair
	 * fails validateBlock the work is handed to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final ArrayFloatVector rghtBlock = rght.getBlock();
		final long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// The slow path starts over from the vectors, re-reading the size and repeating
			// checkIndex. The return that follows keeps this method from touching any element
			// itself, so no element gets the operator twice.
			slowApplyAsDouble(
					left,
					right,
					operator);
			return;
		}
		final ArrayDoubleVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		// Reaching this check means the right pair was valid, yet the slow path still re-resolves
		// both sides from scratch.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(
					left,
					right,
					operator);
			return;
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// The loop body is delegated to the static applyOperation so this path and the slow
			// path compute each element identically.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fallback that re-reads the blocks and positions through volatile reads until they are consistent
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		// Each iteration reads the current left value, so the operator sees results of earlier
		// writes only at that same index, never at neighbouring ones.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Applies the operator to one element of the left block and the matching element of the right block,
	 * and writes the result into the left block.
	 *
	 * @param i - index relative to the block addresses
	 * @param operator - operator to apply
	 * @param rghtBlock - right block
	 * @param rghtBlockAddr - start address in the right block
	 * @param lftBlock - left block
	 * @param lftBlockAddr - start address in the left block
	 */
	static public void applyOperation(int i, DoubleBinaryOperator operator, ArrayFloatVector rghtBlock, int rghtBlockAddr, ArrayDoubleVector lftBlock, int lftBlockAddr) {
		// The left value is passed first and the widened right value second, so a non-commutative
		// operator such as subtraction yields left minus right. For example, with (a, b) -> a * b,
		// a left 2.0 and a right 1.5 give 3.0.
		lftBlock.writeDouble(
				lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readFloat(rghtBlockAddr + i)));

	}
}
