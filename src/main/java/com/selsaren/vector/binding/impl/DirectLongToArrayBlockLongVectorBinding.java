/*
 * Applies element-wise long arithmetic in place to a left block vector backed by ArrayLongVector.
 * The right operands come from the off-heap memory of a DirectLongVectorBlock, read with
 * UNSAFE.getLong. Each operation holds a fence from acquireFence for its whole run and
 * range-checks left against the right size. It then settles a block and position for each side and
 * walks right by byte address and left by element index in step. Bulk passes handle four longs at
 * a time and a tail loop finishes the rest, while equals steps one element at a time and can stop
 * early. The int, double and float operator forms only throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own; state comes from the two vectors passed in, while UNSAFE, the
 * fence calls and the position helpers are not declared here and are reached through
 * AVectorBinding.
 */
public class DirectLongToArrayBlockLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index, left[k] += right[k] for k
	 * below right's size; sums wrap on overflow like plain Java long addition, so Long.MAX_VALUE +
	 * 1 becomes Long.MIN_VALUE.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before either vector is read and released in the finally block, so an
		// exception from a cast or the range check still releases it; a null fence is simply not
		// released.
		final Object fence = acquireFence();
		try {
			// Only the IBlockVector part of these casts is checked here; the type arguments are
			// unchecked, so a vector with another block type fails with ClassCastException when
			// getBlock's result is assigned to the typed local below.
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

			// The right size alone sets how many elements are processed; left may be longer, and
			// its elements past that count are left untouched.
			final int rghtLen = rght.size();
			// The range check on left runs before any block is read or written.
			lft.checkIndex(0, rghtLen);

			// A plain read of block and position is tried first; only when validateBlock rejects
			// that pair does the loop reread both through the volatile getters, repeating until a
			// pair passes, so the method waits here for as long as validation keeps failing.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left is settled the same way and independently of right, so each side ends with a
			// block and position that validateBlock accepted.
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The shift of 3 scales element counts by 8 bytes per long, matching the 8-byte steps
			// below and the explicit << 3 in equals; rghtPos is the off-heap byte address of
			// right's first element.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			// lftBlockAddr is an element index into the left ArrayLongVector, not a byte address:
			// left offsets grow by 1 per long while right offsets grow by 8.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// maxPos bounds the whole run and maxUnroll the part done in 32-byte passes; the
			// unrolled loop stops once rghtPos reaches maxUnroll and the tail loop carries on to
			// maxPos.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			// i counts elements already handled, so rghtPos always equals the start address plus 8
			// * i; after two unrolled passes i is 8 and rghtPos has moved 64 bytes.
			int i = 0;

			// Each pass reads four consecutive longs at byte offsets 0, 8, 16 and 24 and updates
			// left elements i to i + 3 in that order.
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
				lftBlock.writeLong(lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) + UNSAFE.getLong(rghtPos + 8));
				lftBlock.writeLong(lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) + UNSAFE.getLong(rghtPos + 16));
				lftBlock.writeLong(lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) + UNSAFE.getLong(rghtPos + 24));

				rghtPos += 32;
				i += 4;
			}

			// Tail loop takes one element per step for whatever lies between the unrolled end and
			// maxPos.
			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));

				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element, since Math.max(0, r) turns negatives into
	 * 0: with left 5, a right 4 gives 9 while a right -3 leaves 5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) + Math.max(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) + Math.max(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) + Math.max(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeLong(lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) + Math.max(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) + Math.max(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element through Math.min(0, r): left 5 with right
	 * -3 becomes 2, with right 4 stays 5, so apart from wraparound left values can only fall or
	 * stay.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) + Math.min(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeLong(lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) + Math.min(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the matching left element, left[k] -= right[k], with the
	 * same wraparound on overflow; left 5 and right 8 give -3.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
				lftBlock.writeLong(lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) - UNSAFE.getLong(rghtPos + 8));
				lftBlock.writeLong(lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) - UNSAFE.getLong(rghtPos + 16));
				lftBlock.writeLong(lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) - UNSAFE.getLong(rghtPos + 24));

				rghtPos += 32;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));

				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values: left 5 minus max(0, 4) is 1, while a right -3
	 * subtracts 0 and leaves 5.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) - Math.max(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeLong(lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) - Math.max(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative right values, which raises left: left 5 minus min(0, -3) is 8, while
	 * a right 4 leaves 5.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) - Math.min(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeLong(lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getLong(rghtPos + 24)));

				rghtPos += 32;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) - Math.min(0, UNSAFE.getLong(rghtPos)));

				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left elements 0 to rghtLen - 1 with right's values; left elements beyond right's
	 * size keep their old contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;

			// Plain stores only; the prior left values are never read.
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				lftBlock.writeLong(lftBlockAddr + i + 1, UNSAFE.getLong(rghtPos + 8));
				lftBlock.writeLong(lftBlockAddr + i + 2, UNSAFE.getLong(rghtPos + 16));
				lftBlock.writeLong(lftBlockAddr + i + 3, UNSAFE.getLong(rghtPos + 24));

				rghtPos += 32;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true only when both sizes match and every element compares equal as a long; two
	 * empty vectors compare equal because the loop never runs.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// The size test comes before the casts, so vectors of different sizes return false
			// without their block types being checked; this return still passes through finally
			// and releases the fence.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// The end is computed here as start plus rghtLen * 8 bytes, so 10 elements starting at
			// address A end at A + 80; the (long) cast keeps the shift from overflowing int for
			// sizes of 2^28 and above.
			final long maxUnroll = rghtPos + ((long) rghtLen << 3);
			int i = 0;

			while (rghtPos < maxUnroll) {
				// Raw long values are compared one element at a time, and the method returns at
				// the first mismatch, so later elements are not read.
				if (UNSAFE.getLong(rghtPos) != lftBlock.readLong(lftBlockAddr + i)) {
					return false;
				}
				rghtPos += 8;
				i++;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Throws UnsupportedOperationException naming the runtime class; no fence is taken and neither
	 * vector is touched.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Stores operator(left[k], right[k]) into left[k] for each k below right's size; unlike the
	 * fixed operations it does not wait on a rejected block but hands the whole call to
	 * slowApplyAsLong.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The fence taken above is still held while slowApplyAsLong takes its own, and
				// this method's finally releases it after the return; no element has been written
				// yet, so the slow path starts from unmodified data.
				slowApplyAsLong(left, right, operator);
				return;
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;

			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24, lftBlock, lftBlockAddr);
				rghtPos += 32;
				i += 4;
			}

			// When maxPos equals maxUnroll the unrolled loop has already reached the end and
			// doRemains would find nothing to do, so this check only skips the call.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Double operators are not supported here; the only statement throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Float operators are not supported here either; the call throws before any fence is taken.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same as {@link #applyAsLong}, but spins on the volatile block accessors
	 * until both blocks are valid.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		// Its own fence covers both the waiting and the full pass, whether the call comes from
		// applyAsLong or from elsewhere.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			// The range check is repeated here, so a call that does not come through applyAsLong
			// is checked the same way.
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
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

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			// Same four-per-pass loop as the fast path, with i and rghtPos kept in the same 1-to-8
			// step.
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24, lftBlock, lftBlockAddr);
				rghtPos += 32;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to the i-th left value and the long read at the given
	 * off-heap address, storing the result in the left block.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, long rghtPos, ArrayLongVector lftBlock,
			int lftBlockAddr) {
		// The operator gets the left value first and the right value second, so order matters for
		// operators that do not commute: with (a, b) -> a - b, left 10 and right 3 store 7.
		// rghtPos must be the byte address of a long and lftBlockAddr + i an index into lftBlock.
		lftBlock.writeLong(lftBlockAddr + i,
				operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), UNSAFE.getLong(rghtPos)));
	}

	/**
	 * Applies the operator to the values remaining after the unrolled loop.
	 */
	public static void doRemains(int i, LongBinaryOperator operator, long rghtPos, ArrayLongVector lftBlock,
			int lftBlockAddr, long maxPos) {
		// Steps one long at a time from rghtPos up to maxPos, advancing i in step; if rghtPos is
		// already at or past maxPos nothing is written, and the caller's own copies of i and
		// rghtPos are unchanged.
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 8;
			i++;
		}
	}

}
