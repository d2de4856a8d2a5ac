/*
 * Combines two vectors of 32-bit ints held in direct memory element by element, writing each
 * result into the left vector in place. The arithmetic and copy operations all take the same path.
 * They acquire a fence, cast both arguments to block vectors and check the left against the
 * right's length. They then get a block and position for each side that passes validateBlock, turn
 * both into raw addresses, and walk them with UNSAFE four ints per pass before a one-int tail
 * loop. The right vector's size alone sets how many elements are touched. applyAsInt hands off to
 * slowApplyAsInt when a first read fails validation, and the long, double and float forms throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} for {@link DirectIntegerVectorBlock} to {@link DirectIntegerVectorBlock}
 * operations.
 */
public class DirectIntegerToDirectIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index and stores the sum in left.
	 * Sums wrap on int overflow, so Integer.MAX_VALUE plus 1 becomes Integer.MIN_VALUE. Passing
	 * the same vector as both arguments doubles every element, because each slot is read in full
	 * before it is written.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any vector state is read and released in the finally block, so
		// it is given back even when a cast or index check throws. A null fence is simply not
		// released.
		final Object fence = acquireFence();

		try {
			// Unchecked casts: an argument that is not an IBlockVector fails here with
			// ClassCastException, still inside the try, so the fence is still released.
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			// The length is read once into a final local, so it alone fixes the loop bounds for
			// the rest of the call.
			final int rghtLen = rght.size();
			// Only the right vector's length bounds the loops below, so this check on left,
			// starting at index 0, must pass before any raw write. Left elements past that length
			// are left as they are.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The plain reads of block and position are tried first. Only when validateBlock
			// rejects the pair does the loop switch to volatile re-reads, and it keeps re-reading
			// with no retry limit until a valid pair is seen.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The left side is validated the same way, after the right, so both addresses come
			// from pairs that passed validateBlock.
			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The shift of 2 matches the 4-byte int width used by every pointer step below.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			// maxPos bounds the one-int tail loop and maxUnroll bounds the four-int loop. The
			// unrolled loop runs while rghtPos is below maxUnroll, then the tail finishes up to
			// maxPos. For example, with 10 elements and maxUnroll 32 bytes past the start, two
			// unrolled passes handle eight ints and the tail handles the last two.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Each pass reads and writes four ints at byte offsets 0, 4, 8 and 12. It then
			// advances both pointers by 16 bytes together, so the same index stays paired on both
			// sides.
			while (rghtPos < maxUnroll) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + UNSAFE.getInt(rghtPos));
				UNSAFE.putInt(lftPos + 4, UNSAFE.getInt(lftPos + 4) + UNSAFE.getInt(rghtPos + 4));
				UNSAFE.putInt(lftPos + 8, UNSAFE.getInt(lftPos + 8) + UNSAFE.getInt(rghtPos + 8));
				UNSAFE.putInt(lftPos + 12, UNSAFE.getInt(lftPos + 12) + UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				lftPos += 16;
			}

			// Tail loop, one int per step; if rghtPos already equals maxPos it does nothing.
			while (rghtPos < maxPos) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the non-negative part of each right element, since Math.max(0, r) turns negatives
	 * into 0. Left 5 with right -3 stays 5, while left 5 with right 4 becomes 9. Positive
	 * additions still wrap on overflow.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				// The clamp applies to the right value only; the left value is used exactly as
				// read.
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putInt(lftPos + 4, UNSAFE.getInt(lftPos + 4) + Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putInt(lftPos + 8, UNSAFE.getInt(lftPos + 8) + Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putInt(lftPos + 12, UNSAFE.getInt(lftPos + 12) + Math.max(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				lftPos += 16;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element via Math.min(0, r). Left 5 with right 4
	 * stays 5, and left 5 with right -3 becomes 2. A large negative total wraps, so
	 * Integer.MIN_VALUE plus -1 becomes Integer.MAX_VALUE.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putInt(lftPos + 4, UNSAFE.getInt(lftPos + 4) + Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putInt(lftPos + 8, UNSAFE.getInt(lftPos + 8) + Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putInt(lftPos + 12, UNSAFE.getInt(lftPos + 12) + Math.min(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				lftPos += 16;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the left element at the same index. With the same vector
	 * passed twice, every element becomes 0. Differences wrap, so 0 minus Integer.MIN_VALUE stays
	 * Integer.MIN_VALUE.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - UNSAFE.getInt(rghtPos));
				UNSAFE.putInt(lftPos + 4, UNSAFE.getInt(lftPos + 4) - UNSAFE.getInt(rghtPos + 4));
				UNSAFE.putInt(lftPos + 8, UNSAFE.getInt(lftPos + 8) - UNSAFE.getInt(rghtPos + 8));
				UNSAFE.putInt(lftPos + 12, UNSAFE.getInt(lftPos + 12) - UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				lftPos += 16;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values: left 5 with right 4 becomes 1. A right value of -3 is
	 * clamped to 0 and leaves 5 unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putInt(lftPos + 4, UNSAFE.getInt(lftPos + 4) - Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putInt(lftPos + 8, UNSAFE.getInt(lftPos + 8) - Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putInt(lftPos + 12, UNSAFE.getInt(lftPos + 12) - Math.max(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				lftPos += 16;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative right values, which raises left: left 5 with right -3 becomes 8. A
	 * right value of 4 is clamped to 0 and leaves 5. A right value of Integer.MIN_VALUE wraps, so
	 * left 0 becomes Integer.MIN_VALUE.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putInt(lftPos + 4, UNSAFE.getInt(lftPos + 4) - Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putInt(lftPos + 8, UNSAFE.getInt(lftPos + 8) - Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putInt(lftPos + 12, UNSAFE.getInt(lftPos + 12) - Math.min(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				lftPos += 16;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right's values without reading the
	 * left's old values. Copying a vector onto itself rewrites each value unchanged.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(rghtPos));
				UNSAFE.putInt(lftPos + 4, UNSAFE.getInt(rghtPos + 4));
				UNSAFE.putInt(lftPos + 8, UNSAFE.getInt(rghtPos + 8));
				UNSAFE.putInt(lftPos + 12, UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				lftPos += 16;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares element by element and returns false at the first differing int. Two empty vectors,
	 * or any pair of equal size whose ints all match, give true.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			// vectors of different sizes are never equal
			if (right.size() != left.size()) {
				// Returning here still runs the finally block, so the fence is released before the
				// result reaches the caller.
				return false;
			}

			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			// With the sizes already equal, this check on left covers the same range the loop
			// reads.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			// Unlike the other operations there is no unrolled split: the end address is the start
			// plus rghtLen times 4 bytes, so 10 elements give an end 40 bytes past rghtPos. The
			// cast to long comes before the shift, so the byte count cannot overflow int for large
			// lengths.
			final long maxUnroll = rghtPos + ((long) rghtLen << 2);

			while (rghtPos < maxUnroll) {
				// The scan stops at the first mismatch, so later ints are never read in that case.
				if (UNSAFE.getInt(rghtPos) != UNSAFE.getInt(lftPos)) {
					return false;
				}

				rghtPos += 4;
				lftPos += 4;
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

		// Reached only when the loop finished without finding a mismatch.
		return true;
	}

	/**
	 * Replaces each left element with operator.applyAsInt(leftValue, rightValue); see
	 * applyOperation for the argument order.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// Unlike the fixed-operation methods, a failed first validation here does not spin
			// inline. The whole call restarts in slowApplyAsInt, which re-reads both vectors from
			// scratch. Nothing has been written yet, so no element is processed twice.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// validation of the values has failed, do it SLOWLY
				slowApplyAsInt(left, right, operator);

				// slowApplyAsInt takes its own fence while this one is still held. Its finally
				// releases the inner fence, and returning here lets this method's finally release
				// the outer one.
				return;
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// The same fallback applies when only the left block fails; the right side's already
			// validated read is discarded and redone.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// validation of the values has failed, do it SLOWLY
				slowApplyAsInt(left, right, operator);

				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				// unrolling 4
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4, lftPos + 4);
				applyOperation(operator, rghtPos + 8, lftPos + 8);
				applyOperation(operator, rghtPos + 12, lftPos + 12);
				rghtPos += 16;
				lftPos += 16;
			}

			// When the two bounds coincide the tail is skipped; otherwise doRemains continues from
			// where the unrolled loop stopped.
			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only the int operator form is supported for this pair of int blocks. The long, double and
	 * float forms throw UnsupportedOperationException naming the runtime class, before any fence
	 * is taken.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/**
	 * Does the applyAsInt operation, re-reading the blocks with volatile reads until they are valid.
	 *
	 * @param left IVector instance that will be modified
	 * @param right IVector instance whose values are combined into left
	 * @param operator IntBinaryOperator operator to use on the values
	 */
	protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Unlike applyAsInt, this version retries with volatile reads until validateBlock accepts
		// each pair, so it never hands off further. The rest of its work matches applyAsInt step
		// for step.
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// validate right
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// validate left
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				// unrolling 4
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4, lftPos + 4);
				applyOperation(operator, rghtPos + 8, lftPos + 8);
				applyOperation(operator, rghtPos + 12, lftPos + 12);
				rghtPos += 16;
				lftPos += 16;
			}

			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		}

		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Apply the operation to the given values.
	 *
	 * @param operator IntBinaryOperator operator
	 * @param rghtPos long pointer to value of the rght vector
	 * @param lftPos long pointer to value of the left vector
	 */
	public static void applyOperation(IntBinaryOperator operator, long rghtPos, long lftPos) {
		// The operator receives the left value first and the right value second, and its result
		// replaces the left value. With (a, b) -> a - b, left 7 and right 2 store 5. No bounds are
		// checked here, so both addresses must point at valid int slots.
		UNSAFE.putInt(
				lftPos,
				operator.applyAsInt(UNSAFE.getInt(lftPos), UNSAFE.getInt(rghtPos)));
	}

	/**
	 * Apply the operation to all remaining values without unrolling.
	 *
	 * @param operator IntBinaryOperator operator
	 * @param rghtPos long rght vector pointer
	 * @param lftPos long left vector pointer
	 * @param maxPos long end address (exclusive) of the rght vector
	 */
	public static void doRemains(IntBinaryOperator operator, long rghtPos, long lftPos, long maxPos) {
		// Advances both pointers 4 bytes per element until rghtPos reaches maxPos. With rghtPos 8
		// bytes short of maxPos it applies the operator to exactly two pairs, and a start at or
		// past maxPos does nothing. The pointers are parameters, so the caller's copies are not
		// changed.
		while (rghtPos < maxPos) {
			applyOperation(operator, rghtPos, lftPos);
			rghtPos += 4;
			lftPos += 4;
		}
	}
}
