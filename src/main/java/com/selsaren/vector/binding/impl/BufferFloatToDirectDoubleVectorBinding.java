/*
 * Performs element-wise arithmetic in place on a double vector held in raw memory, with a float
 * vector as the second operand: each result is written back over the left element, and right
 * floats are widened to double. Most methods follow the same path: take a fence, cast both
 * arguments to block vectors, range-check left against the right size, get a block and position
 * pair for each side that passes validation, then walk left memory eight bytes per element in a
 * four-way unrolled loop plus a one-step tail. The fence is released in finally whenever
 * acquireFence returned non-null. applyAsDouble hands off to slowApplyAsDouble when a plain
 * snapshot fails validation, and both share applyOperation and doRemains.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Fast binding for binary operations between {@link com.selsaren.vector.buffer.impl.BufferFloatVector}
 * (right) and {@link com.selsaren.vector.direct.impl.DirectDoubleVector} (left)
 */
public class BufferFloatToDirectDoubleVectorBinding extends AVectorBinding {
	/**
	 * Adds each right float to the matching left double, left[k] += right[k]; for example, left
	 * 1.25 and right 0.5f leave 1.75. The fence, cast, check and snapshot sequence below is
	 * repeated by the other in-place operations. applyAsDouble is the exception: it falls back
	 * instead of spinning.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// Taken before either vector is read, so the snapshot and every raw write below happen
		// while it is held.
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			// The right size is the one element count used for both the range check and the loop
			// bounds.
			final int rghtLen = rght.size();

			// Must run before any UNSAFE access, because the raw reads and writes below have no
			// bounds checks of their own. In this method it is the only check that left covers
			// rghtLen elements from index 0.
			lft.checkIndex(0, rghtLen);

			// A cheap plain read comes first. Block and position come from two separate calls, so
			// they are validated together as a pair before use.
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// When the plain pair fails validation, both values are re-read through the volatile
			// getters until a pair validates. The loop has no limit, so it keeps spinning as long
			// as validation fails.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The left side gets the same snapshot treatment, after the right side has settled.
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			// lftPos is a raw address that every UNSAFE call below uses directly. The right side
			// is instead read by element index, rghtBlockAddr + i, through readFloat.
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			// The same shift 3 goes to all three helpers; 32 is the byte distance one unrolled
			// pass advances, four doubles of eight bytes each.
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			// i counts right-side elements and moves in lockstep with lftPos: one step of i for
			// every eight bytes of lftPos.
			int i = 0;

			// Only lftPos < maxUnroll is tested before four doubles at lftPos..lftPos+31 are
			// written, so maxUnroll must bound whole groups of four. If maxUnroll ends at element
			// 8 of 10, two passes cover 64 bytes and i reaches 8.
			while (lftPos < maxUnroll) {
				// The float from readFloat widens exactly to double before the addition, so the
				// sum is computed in double precision.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + rghtBlock.readFloat(rghtBlockAddr + i + 1));
				UNSAFE.putDouble(lftPos + 16,
						UNSAFE.getDouble(lftPos + 16) + rghtBlock.readFloat(rghtBlockAddr + i + 2));
				UNSAFE.putDouble(lftPos + 24,
						UNSAFE.getDouble(lftPos + 24) + rghtBlock.readFloat(rghtBlockAddr + i + 3));

				// lftPos and i must advance together: 32 bytes is four doubles, matching the four
				// right indices i..i+3 read above.
				lftPos += 32;
				i += 4;
			}

			// The tail finishes the elements left after the last whole group, one at a time; in
			// the 10-element case it runs twice, for i = 8 and 9.
			while (lftPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += 8;
				i += 1;
			}
		} finally {
			// Being in finally, the release also happens when checkIndex throws and the method
			// exits by exception.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value, since Math.max(0, f) turns negatives into
	 * 0. Left 5.0 stays 5.0 with right -2.5f and becomes 7.5 with right 2.5f. A NaN right value
	 * passes through Math.max and makes the left element NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				// The int 0 is promoted to float, so Math.max(float, float) runs; its float result
				// is then widened to double for the sum.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putDouble(lftPos + 8,
						UNSAFE.getDouble(lftPos + 8) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putDouble(lftPos + 16,
						UNSAFE.getDouble(lftPos + 16) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putDouble(lftPos + 24,
						UNSAFE.getDouble(lftPos + 24) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));

				lftPos += 32;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part, since Math.min(0, f) clamps positives to 0. Left 5.0 becomes
	 * 2.5 with right -2.5f and stays 5.0 with right 2.5f.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putDouble(lftPos + 8,
						UNSAFE.getDouble(lftPos + 8) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putDouble(lftPos + 16,
						UNSAFE.getDouble(lftPos + 16) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putDouble(lftPos + 24,
						UNSAFE.getDouble(lftPos + 24) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));

				lftPos += 32;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts element-wise, left[k] -= right[k], and operand order matters: left 1.0 minus right
	 * 0.25f leaves 0.75.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - rghtBlock.readFloat(rghtBlockAddr + i + 1));
				UNSAFE.putDouble(lftPos + 16,
						UNSAFE.getDouble(lftPos + 16) - rghtBlock.readFloat(rghtBlockAddr + i + 2));
				UNSAFE.putDouble(lftPos + 24,
						UNSAFE.getDouble(lftPos + 24) - rghtBlock.readFloat(rghtBlockAddr + i + 3));

				lftPos += 32;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values: left 5.0 with right 2.5f becomes 2.5, while right
	 * -2.5f leaves 5.0 because max(0, -2.5) is 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putDouble(lftPos + 8,
						UNSAFE.getDouble(lftPos + 8) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putDouble(lftPos + 16,
						UNSAFE.getDouble(lftPos + 16) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putDouble(lftPos + 24,
						UNSAFE.getDouble(lftPos + 24) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));

				lftPos += 32;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative right values, which raises the left element: 5.0 minus min(0, -2.5f)
	 * is 7.5. A positive right value subtracts 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putDouble(lftPos + 8,
						UNSAFE.getDouble(lftPos + 8) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putDouble(lftPos + 16,
						UNSAFE.getDouble(lftPos + 16) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putDouble(lftPos + 24,
						UNSAFE.getDouble(lftPos + 24) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));

				lftPos += 32;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left elements with widened right values instead of combining them, so the old
	 * left doubles are never read. Widening is exact: 0.1f is stored as the double equal to that
	 * float, 0.10000000149011612, not as 0.1.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				// putDouble receives the float widened to double; unlike the arithmetic methods,
				// there is no getDouble of the old value.
				UNSAFE.putDouble(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
				UNSAFE.putDouble(lftPos + 8, rghtBlock.readFloat(rghtBlockAddr + i + 1));
				UNSAFE.putDouble(lftPos + 16, rghtBlock.readFloat(rghtBlockAddr + i + 2));
				UNSAFE.putDouble(lftPos + 24, rghtBlock.readFloat(rghtBlockAddr + i + 3));

				lftPos += 32;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putDouble(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Answers false without touching either vector, so no fence, size check or snapshot is taken,
	 * even when both are empty.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// BufferFloatVector (float) should never be equal to IDoubleVector (double)
		return false;
	}

	// Non-implemented methods
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// The int, long and float variants throw before reading anything; among the apply methods,
		// only applyAsDouble has a path for these operand types.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies left = operator(left, right) to each element. Unlike the fixed operations, it does
	 * not spin when a plain snapshot fails validation. It hands the whole call to
	 * slowApplyAsDouble, which takes its own fence while this one is still held; this one is then
	 * released by the finally below on the way out.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// No element has been written at this point, so redoing the whole operation in
			// slowApplyAsDouble repeats no writes, and the return skips the fast path entirely.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			// Accessing data

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				// If the operator throws, elements already processed keep their new values and
				// there is no rollback; the finally still releases the fence.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
				applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 16);
				applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 24);

				lftPos += 32;
				i += 4;
			}

			// When the two bounds coincide, the unrolled loop was meant to cover every element, so
			// the tail call is skipped.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Does the same traversal as applyAsDouble, but reaches a valid snapshot by spinning on the
	 * volatile getters, as the fixed operations do. Being protected, it can be overridden to
	 * change the fallback.
	 */
	protected void slowApplyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator
	) {
		final Object fence = acquireFence();
		try {
			// Getting current block and sanity check
			@SuppressWarnings("unchecked") final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();

			// Size and range are read and checked again rather than passed in from the fast path,
			// so they reflect the vectors at the moment of the retry.
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Accessing data

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(lftPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

			int i = 0;

			while (lftPos < maxUnroll) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
				applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 16);
				applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 24);

				lftPos += 32;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Processes one element: it reads the double at lftPos, widens the float at right index
	 * rghtBlockAddr + i, and stores operator(left, right) back at lftPos. With a multiplying
	 * operator, left 2.0 and right 1.5f store 3.0. Being static, it uses no instance state.
	 */
	public static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final BufferFloatVectorBlock rghtBlock,
			final int rghtBlockAddr,
			final long lftPos
	) {
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(
				UNSAFE.getDouble(lftPos),
				rghtBlock.readFloat(rghtBlockAddr + i)
		));
	}

	/**
	 * Steps one element at a time from lftPos up to maxPos, moving i along with it. Both are
	 * parameters, so the caller's own counters are not advanced. Each step writes eight bytes at
	 * lftPos, so maxPos must stay within the range checkIndex accepted.
	 */
	public static void doRemains(
			int i,
			final DoubleBinaryOperator operator,
			final BufferFloatVectorBlock rghtBlock,
			final int rghtBlockAddr,
			long lftPos,
			final long maxPos
	) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			lftPos += 8;
			i += 1;
		}
	}

}
