/*
 * Applies element-wise binary operations between two block vectors whose blocks are
 * ArrayFloatVector, writing results into the left vector. Each method casts both arguments, reads
 * each side's block and position, and re-reads them through the volatile getters until
 * ABlockVector.validateBlock accepts the pair. It then turns the position into an int offset
 * inside the block and loops over the right vector's size. The additive operations use addFloat,
 * copyFrom uses writeFloat, and equals compares bit patterns. applyAsFloat tries one plain read,
 * falls back to slowApplyAsFloat when validation fails, and both hand each element to
 * applyOperation; the int, long and double apply variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a pair of float-block vectors; every operation except equals changes the left vector
 * in place.
 */
public class ArrayBlockFloatToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element onto the left element at the same index, and left elements past
	 * right's length stay untouched; for example, right [1, -2] added to left [5, 5, 5] gives [6,
	 * 3, 5].
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The generic cast is unchecked, so a block of another type is not caught here; it only
		// fails with a ClassCastException when getBlock's result is assigned to an
		// ArrayFloatVector variable below.
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		// Left is bounds-checked against right's length before any element is read or written.
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		// Plain reads come first, and the volatile getters are used only when this pair fails
		// validation.
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Both volatile reads sit in the loop condition, so the block and position that pass
			// the check are the same ones used afterwards; the loop has no bound or backoff and
			// waits for as long as the pair stays invalid.
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		// The long position becomes an int start offset inside the block, and every element index
		// below is added to it.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Right's size bounds the loop; with offsets 4 for right and 0 for left, step i = 2 reads
		// right's block at 6 and adds the value at left's block offset 2.
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part of each right value, since Math.max clamps negatives to zero;
	 * right [3, -2] adds 3 and 0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each right value, since Math.min clamps positives to zero;
	 * right [3, -2] adds 0 and -2.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtraction is done by adding the negated right value through addFloat.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive part of each right value; right [3, -2] adds -3 to the first
	 * left element and negative zero to the second, which leaves the second unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only the negative part, which raises left; right [3, -2] adds negative zero to the
	 * first left element and 2 to the second.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites left's first rghtLen elements with right's values through writeFloat, and left
	 * elements past that length keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Unequal sizes return false before any cast, so this early exit works even for vectors that
	 * are not block vectors.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		if (right.size() != left.size()) {
			return false;
		}

		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Comparing floatToIntBits makes any NaN equal to any other NaN and keeps 0.0f and -0.0f
		// unequal, unlike the == operator; the first mismatch returns false at once.
		for (int i = 0; i < rghtLen; ++i) {
			if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float
					.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the float operator is supported for float blocks; the int, long and double variants
	 * throw at once and leave left unchanged.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Unlike the other operations, this does not spin: one failed validation of either side hands
	 * the whole call to slowApplyAsFloat.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final ArrayFloatVector rghtBlock = rght.getBlock();

		final long rghtPosition = rght.getPosition();
		// When right fails, left has not been read yet, and the fallback re-reads both sides from
		// scratch.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final ArrayFloatVector lftBlock = lft.getBlock();

		final long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// A failure on the left side also discards the right block already read, because the
			// fallback repeats the casts, the bounds check and both reads.
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// The fast and slow paths share applyOperation, so the per-element result is the same
		// whichever path runs.
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Fallback for applyAsFloat that waits on both sides through the volatile-read loops before
	 * running the same per-element loop.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();

		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector
					.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		ArrayFloatVector lftBlock = lft.getBlock();

		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector
					.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// spin until block and position are consistent
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Writes operator(left, right) back into left at the same index, with the left value as the
	 * first argument; with (a, b) -> a - b, left 5 and right 2, the element becomes 3.
	 */
	public static void applyOperation(int i,
			FloatBinaryOperator operator,
			ArrayFloatVector rghtBlock,
			int rghtBlockAddr,
			ArrayFloatVector lftBlock,
			int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readFloat(rghtBlockAddr + i)));
	}
}
