/*
 * Performs element-wise, in-place operations between two vectors of 8-byte long values held in raw
 * memory, reading from right and writing into left through Unsafe. Each implemented operation
 * takes a fence, casts both arguments to block vectors over DirectLongVectorBlock, checks left
 * against right's size, obtains a block and position pair that validateBlock accepts for each
 * vector, and turns each pair into a base address with getPos. Except in equals, which steps one
 * value at a time, both addresses then advance in lockstep: first in 32-byte rounds of four values
 * up to maxUnroll, then one value at a time up to maxPos. applyAsLong and slowApplyAsLong share
 * applyOperation and doRemains, and the fast path hands off to the slow one when a pair is
 * inconsistent; the int, double and float operator forms throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding between two vectors backed by {@link DirectLongVectorBlock}s.
 */
public class DirectLongToDirectLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each right value into the matching left value in place, for the first right.size()
	 * elements; left is written, right is only read. Sums wrap on overflow as Java long addition
	 * does, so Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any block or position is read and is released in the finally
		// block, so it is let go even when a cast fails or the index check throws.
		final Object fence = acquireFence();
		try {
			// A vector that does not implement IBlockVector fails this cast before any memory is
			// touched.
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			// Only the right length drives the loops, so left is checked with checkIndex(0,
			// rghtLen) before any raw access; a left longer than right keeps its extra values
			// untouched.
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			// The cheap plain reads come first; the volatile re-reads only run when validateBlock
			// rejects the pair, and they repeat with no bound until a block and a position that
			// agree are seen together.
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			// The shift of 3 matches 8-byte long elements, the same factor equals uses as rghtLen
			// << 3. The two base addresses are computed separately, each from its own block and
			// position.
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// maxPos ends the right range and maxUnroll bounds the 32-byte rounds. Each unrolled
			// round touches bytes rghtPos through rghtPos + 31 while testing only rghtPos, so the
			// loop relies on maxUnroll leaving a whole group of four before maxPos.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Unrolled loop: processes 4 values (32 bytes) per iteration.
			while (rghtPos < maxUnroll) {
				// Both offsets advance by the same step in each round, so element i of right
				// always meets element i of left wherever each vector starts in its block.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + UNSAFE.getLong(rghtPos));
				UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) + UNSAFE.getLong(rghtPos + 8));
				UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) + UNSAFE.getLong(rghtPos + 16));
				UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) + UNSAFE.getLong(rghtPos + 24));

				rghtPos += 32;
				lftPos += 32;
			}

			// Process the last few values (less than 4)
			while (rghtPos < maxPos) {
				// The tail loop resumes wherever the unrolled loop stopped and steps one 8-byte
				// value at a time until it reaches maxPos.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + UNSAFE.getLong(rghtPos));

				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			// releaseFence is only called for a non-null fence, so a null result from acquireFence
			// means no release is owed.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive parts of right, since Math.max(0, r) turns negatives into 0. With
	 * left 5, right 4 gives 9, and right -3 leaves 5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Unrolled loop: processes 4 values (32 bytes) per iteration.
			while (rghtPos < maxUnroll) {
				// Clamping happens per element before the addition, so a large positive right
				// value can still wrap the sum past Long.MAX_VALUE.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, UNSAFE.getLong(rghtPos)));
				UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) + Math.max(0, UNSAFE.getLong(rghtPos + 8)));
				UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) + Math.max(0, UNSAFE.getLong(rghtPos + 16)));
				UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) + Math.max(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				lftPos += 32;
			}

			// Process the last few values (less than 4)
			while (rghtPos < maxPos) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative parts of right, since Math.min(0, r) turns positives into 0. With
	 * left 5, right -3 gives 2, and right 4 leaves 5.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Unrolled loop: processes 4 values (32 bytes) per iteration.
			while (rghtPos < maxUnroll) {
				// The addend is never positive, so left can only decrease, though a large negative
				// value can wrap the result below Long.MIN_VALUE.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, UNSAFE.getLong(rghtPos)));
				UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) + Math.min(0, UNSAFE.getLong(rghtPos + 8)));
				UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) + Math.min(0, UNSAFE.getLong(rghtPos + 16)));
				UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) + Math.min(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				lftPos += 32;
			}

			// Process the last few values (less than 4)
			while (rghtPos < maxPos) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right value from the matching left value in place, left minus right, for
	 * right.size() elements; left 5 and right 7 store -2.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Unrolled loop: processes 4 values (32 bytes) per iteration.
			while (rghtPos < maxUnroll) {
				// Operand order matters here: the left value is the minuend, and the difference
				// replaces it.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - UNSAFE.getLong(rghtPos));
				UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) - UNSAFE.getLong(rghtPos + 8));
				UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) - UNSAFE.getLong(rghtPos + 16));
				UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) - UNSAFE.getLong(rghtPos + 24));

				rghtPos += 32;
				lftPos += 32;
			}

			// Process the last few values (less than 4)
			while (rghtPos < maxPos) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - UNSAFE.getLong(rghtPos));

				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive parts of right. Left 5 with right 4 gives 1, and with right -3
	 * it stays 5.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Unrolled loop: processes 4 values (32 bytes) per iteration.
			while (rghtPos < maxUnroll) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, UNSAFE.getLong(rghtPos)));
				UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) - Math.max(0, UNSAFE.getLong(rghtPos + 8)));
				UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) - Math.max(0, UNSAFE.getLong(rghtPos + 16)));
				UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) - Math.max(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				lftPos += 32;
			}

			// Process the last few values (less than 4)
			while (rghtPos < maxPos) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative parts of right, which can only raise left. Left 5 with right -3
	 * gives 8, and with right 4 it stays 5.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Unrolled loop: processes 4 values (32 bytes) per iteration.
			while (rghtPos < maxUnroll) {
				// Subtracting Long.MIN_VALUE wraps because its negation is not representable: left
				// 0 minus Long.MIN_VALUE stores Long.MIN_VALUE.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, UNSAFE.getLong(rghtPos)));
				UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) - Math.min(0, UNSAFE.getLong(rghtPos + 8)));
				UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) - Math.min(0, UNSAFE.getLong(rghtPos + 16)));
				UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) - Math.min(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				lftPos += 32;
			}

			// Process the last few values (less than 4)
			while (rghtPos < maxPos) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right.size() left values with right's values without reading the old
	 * left contents. It uses the same validation, address and loop scheme as the arithmetic
	 * methods, so left values past right's length stay as they were.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Unrolled loop: copies 4 values (32 bytes) per iteration.
			while (rghtPos < maxUnroll) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(rghtPos));
				UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(rghtPos + 8));
				UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(rghtPos + 16));
				UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(rghtPos + 24));

				rghtPos += 32;
				lftPos += 32;
			}

			// Copy the last few values (less than 4)
			while (rghtPos < maxPos) {
				UNSAFE.putLong(lftPos, UNSAFE.getLong(rghtPos));

				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true only when the sizes match and every element compares equal as a long; two empty
	 * vectors therefore compare equal.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Check that both lengths are equal.
			if (right.size() != left.size()) {
				// Sizes are compared before the casts, so vectors of different lengths return
				// false even if they are not block vectors.
				return false;
			}

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			// Because the sizes were already found equal, this check also covers every left read
			// in the loop below.
			lft.checkIndex(0, rghtLen);

			// Read block and position; if they are not consistent, re-read them with volatile reads until they are.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			// Compare values one by one up to the end of the right vector.
			final long maxUnroll = rghtPos + ((long) rghtLen << 3);

			// The int length is widened to long before the shift, so the byte count cannot
			// overflow int. For rghtLen 5, the bound lies 40 bytes past rghtPos and the loop
			// compares 5 values, which is why no unrolled form or tail loop is needed.
			while (rghtPos < maxUnroll) {
				if (UNSAFE.getLong(rghtPos) != UNSAFE.getLong(lftPos)) {
					// The first mismatch returns at once, and the finally block still releases the
					// fence.
					return false;
				}

				rghtPos += 8;
				lftPos += 8;
			}

			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only long elements are supported; the int, double and float operator forms all throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Replaces each left value with operator.applyAsLong(leftValue, rightValue) for right.size()
	 * elements. Unlike the arithmetic methods, this fast path does not retry an inconsistent block
	 * and position.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// If a block and its position are not consistent, fall back to the slow path.

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// On the first inconsistent pair it hands off to slowApplyAsLong instead of
				// spinning. The slow path takes a fence of its own while this one is still held,
				// and this method's finally releases the outer fence after the slow path returns.
				slowApplyAsLong(left, right, operator);
				return;
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Reaching this point means the right pair was valid, but the slow path discards
				// it and reads both vectors again from scratch.
				slowApplyAsLong(left, right, operator);
				return;
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				// The operator runs once per element in ascending address order, so any side
				// effects it has follow that order.
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 8, lftPos + 8);
				applyOperation(operator, rghtPos + 16, lftPos + 16);
				applyOperation(operator, rghtPos + 24, lftPos + 24);

				rghtPos += 32;
				lftPos += 32;
			}

			// When maxUnroll already equals maxPos there is no tail, so the doRemains call is
			// skipped.
			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the operator element-wise like applyAsLong, but it spins on volatile re-reads until
	 * each block and position agree, so it reaches the loop rather than handing off again.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			// Right's size is read again here rather than passed in from applyAsLong, and left is
			// checked against that fresh length.
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute base positions within both blocks.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 8, lftPos + 8);
				applyOperation(operator, rghtPos + 16, lftPos + 16);
				applyOperation(operator, rghtPos + 24, lftPos + 24);

				rghtPos += 32;
				lftPos += 32;
			}

			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Stores at position {@code lftPos} the result of the operator applied to the values at {@code lftPos} and
	 * {@code rghtPos}.
	 *
	 * @param operator
	 * 	Operator.
	 * @param rghtPos
	 * 	Right position.
	 * @param lftPos
	 * 	Left position.
	 */
	public static void applyOperation(LongBinaryOperator operator, long rghtPos, long lftPos) {
		// The operator receives its arguments as (left, right), and the result overwrites left.
		// For example, a multiplying operator with left 3 and right 4 stores 12 at lftPos. No
		// bounds check is made here, so both addresses must already point at valid 8-byte values.
		UNSAFE.putLong(
				lftPos,
				operator.applyAsLong(
						UNSAFE.getLong(lftPos),
						UNSAFE.getLong(rghtPos)));
	}

	/**
	 * Applies the operator to the remaining elements, up to {@code maxPos}.
	 *
	 * @param operator
	 * 	Operator.
	 * @param rghtPos
	 * 	Right position.
	 * @param lftPos
	 * 	Left position.
	 * @param maxPos
	 * 	Max position.
	 */
	public static void doRemains(LongBinaryOperator operator, long rghtPos, long lftPos,  final long maxPos) {
		// rghtPos and lftPos are local copies, so advancing them does not move the caller's
		// positions. With maxPos 16 bytes past rghtPos, the loop applies the operator to two
		// values; with maxPos at or below rghtPos, it does nothing.
		while (rghtPos < maxPos) {
			applyOperation(operator, rghtPos, lftPos);

			rghtPos += 8;
			lftPos += 8;
		}
	}

}
