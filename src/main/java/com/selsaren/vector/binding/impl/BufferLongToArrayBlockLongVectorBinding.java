/*
 * Performs element-wise addition, subtraction, copying, comparison and custom long operations
 * between a block vector backed by BufferLongVectorBlock on the right and one backed by
 * ArrayLongVector on the left, with mutating operations writing into the left. Each supported
 * operation takes a fence from AVectorBinding, casts both operands and range-checks the left
 * against the right's size. It then reads each side's block and position, falling back to the
 * volatile getters until ABlockVector.validateBlock accepts the pair. Positions become int offsets
 * through ABlockVector.getBlockPosition, the loop runs over the right's size, and the fence is
 * released in finally only when it is non-null.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link BufferLongToArrayBlockLongVectorBinding} allows to make fast operation
 * between a buffer vector block and a array vector block. This binding
 * adds/sets numbers of the buffer vector to/in the array vector.
 *
 *
 */
public class BufferLongToArrayBlockLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element in place, so left[i] becomes left[i] +
	 * right[i] for every i below the right's size. With a right of size 0 the loop body never
	 * runs, and only the fence is taken and released. Long addition wraps on overflow, as Java
	 * arithmetic does.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence is acquired before the casts and the range check, so an exception thrown by
		// either still reaches the finally block that releases it.
		final Object fence = acquireFence();
		try {
			// Because of erasure the cast checks only the IBlockVector interface, not the type
			// arguments. A block of the wrong type surfaces as a ClassCastException when
			// getBlock's result is assigned to the typed local.
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			// The right's size drives the loop, and the left is range-checked from index 0 for
			// that many elements before any element is read or written.
			lft.checkIndex(0, rghtLen);

			// The plain getters are tried first. Only if validateBlock rejects the block and
			// position pair does the loop switch to the volatile getters, repeating until a pair
			// passes, so this spins for as long as validation keeps failing.
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// The left side goes through the same read-then-spin check independently of the right.
			// The two accepted pairs are not re-validated together afterwards.
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// getBlockPosition maps each long position to an int offset inside its block, and
			// element i lives at offset + i. For example, a right offset of 8 and a left offset of
			// 0 pair right slot 8 with left slot 0, then slot 9 with slot 1, and so on.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element through Math.max(0, r). Right values 5, -3
	 * and 0 therefore add 5, 0 and 0 to their left elements.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				lftBlock.addLong(lftBlockAddr + i, Math.max(0l, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element through Math.min(0, r). Right values 5 and
	 * -3 therefore add 0 and -3 to their left elements.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				lftBlock.addLong(lftBlockAddr + i, Math.min(0l, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element by adding its negation. Negating Long.MIN_VALUE yields
	 * Long.MIN_VALUE again, yet under wrapping long arithmetic adding that value equals
	 * subtracting it, so the result matches a true subtraction modulo 2^64.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each right element. Right values 5 and -3 remove 5 and 0
	 * from their left elements.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				lftBlock.addLong(lftBlockAddr + i, -Math.max(0l, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part of each right element. -Math.min(0, r) turns a right value
	 * of -4 into +4 added to the left, while a right value of 5 contributes 0.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				lftBlock.addLong(lftBlockAddr + i, -Math.min(0l, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left elements 0 through the right's size minus one with the right's values using
	 * writeLong. Left elements beyond that range are left unchanged.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares element by element and returns false at the first difference. Two vectors of size 0
	 * compare equal.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			// Sizes are compared before the casts, so vectors of different sizes return false
			// without being cast, range-checked or read. The fence is still released by finally.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				// Returning from inside try still runs the finally block, so the fence is released
				// on this early exit too.
				if (rghtBlock.readLong(rghtBlockAddr + i) != lftBlock.readLong(lftBlockAddr + i)) {
					return false;
				}
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only when the sizes match and every element of the right equals its left
		// counterpart.
		return true;
	}

	/**
	 * Of the operator methods, only the long variant is supported for this pair of vector types.
	 * The int, double and float variants throw UnsupportedOperationException before any fence is
	 * taken.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Stores operator(left[i], right[i]) into left[i] for each index. For example, a Math::max
	 * operator with left 2, 7 and right 5, 3 leaves the left as 5, 7.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			final BufferLongVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			// Unlike the other operations, this checks the plain getters only once and, on
			// failure, hands the whole call to slowApplyAsLong. That method starts over with its
			// own fence, range check and spin loops, while this method's fence stays held until
			// its finally runs.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			final ArrayLongVector lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			// Reaching here means the right pair passed. A failing left pair still sends the whole
			// call to the slow path, which re-reads the right side as well.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Used by {@link #applyAsLong(IVector, IVector, LongBinaryOperator)} when validation of
	 * the blocks has failed: spins on the volatile block and position until they are valid.
	 *
	 * @param left     left vector
	 * @param right right vector
	 * @param operator binary operator
	 */
	protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		// acquireFence is called again here while applyAsLong's fence is still held, and each is
		// released by its own finally block.
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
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
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Shared by the fast and slow paths so that both produce identical per-element results. It
	 * reads the left value, passes it as the operator's first argument and the right value as the
	 * second, then writes the result back to the same left slot; with a subtraction operator, left
	 * 10 and right 3 give 7, not -3. It has no range checks of its own and relies on the caller's
	 * checkIndex call and offsets.
	 */
	public static void applyOperation(int i, final LongBinaryOperator operator, final BufferLongVectorBlock rghtBlock, final int rghtBlockAddr, final ArrayLongVector lftBlock, final int lftBlockAddr) {
		lftBlock
				.writeLong(
						lftBlockAddr + i,
						operator.applyAsLong(
								lftBlock.readLong(lftBlockAddr + i),
								rghtBlock.readLong(rghtBlockAddr + i)
						)
				);
	}

}
