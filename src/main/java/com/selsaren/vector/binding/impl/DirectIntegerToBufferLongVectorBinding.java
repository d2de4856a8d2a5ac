/*
 * Applies element-wise operations where the left vector is a block of longs and the right is a
 * block of ints read directly by address, writing each result back into the left vector. Every
 * operation acquires a fence, resolves the right block and position, then the left one, until each
 * pair validates, and then walks the right side by byte address and the left side by element index
 * in step. A main loop handles four elements per pass and a tail loop finishes the rest one at a
 * time. The long-operator path first tries plain reads and hands over to a slower variant that
 * retries with volatile reads, while the int, double and float operator variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Holds no fields of its own; all state comes from the two vectors passed to each call and from
 * helpers inherited from AVectorBinding.
 */
public class DirectIntegerToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each int of the right vector to the long at the same index of the left vector, across
	 * the right vector's length.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence may come back null, so the finally block releases it only when one was
		// obtained.
		Object fence = acquireFence();
		try {
			// A vector that is not an IBlockVector fails here with ClassCastException, before any
			// element is touched.
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			// Checks the left vector against the right length before any block is read or written.
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The first check uses plain reads; only if the block and position pair fails
			// validation does the loop below spin, re-reading both through volatile getters until
			// they match, so the walk never addresses through a pair that did not validate.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			// The left block is resolved the same way, and only after the right one has validated.
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			// rghtPos is an address in bytes and moves 4 per int below, while the left side is
			// addressed by element index, lftBlockAddr plus i.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// maxPos bounds the whole walk and maxUnroll the part done four at a time; if
			// maxUnroll lies 32 bytes past the start and maxPos 40 bytes past it, the first loop
			// runs twice (i reaches 8) and the tail loop twice more (i reaches 10).
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			// Each pass reads ints at byte offsets 0, 4, 8 and 12 and updates left elements i to i
			// + 3, then moves 16 bytes and 4 indices forward.
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) + UNSAFE.getInt(rghtPos + 4L));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) + UNSAFE.getInt(rghtPos + 8L));
				lftBlock.writeLong(
						lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) + UNSAFE.getInt(rghtPos + 12L));
				rghtPos += 16L;
				i += 4;
			}

			// The tail handles whatever the unrolled loop left, one int (4 bytes) and one left
			// index per pass.
			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));
				rghtPos += 4L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as plus, but each right value is first clamped below at zero, so only positive
	 * ints change the left vector: -5 adds 0 and 7 adds 7.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeLong(
						lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) + Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
				lftBlock.writeLong(
						lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) + Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
				lftBlock.writeLong(
						lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) + Math.max(0, UNSAFE.getInt(rghtPos + 12L)));
				rghtPos += 16L;
				i += 4;
			}

			// The tail applies the same clamp, so elements past the unrolled part follow the same
			// rule.
			while (rghtPos < maxPos) {
				lftBlock.writeLong(
						lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Like plus, but Math.min(0, x) keeps only negative right values: -3 adds -3 and 9 adds 0, so
	 * left elements can only decrease or stay the same.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeLong(
						lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getInt(rghtPos + 4L)));
				lftBlock.writeLong(
						lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getInt(rghtPos + 8L)));
				lftBlock.writeLong(
						lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getInt(rghtPos + 12L)));
				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(
						lftBlockAddr + i,
						lftBlock.readLong(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right int from the left long at the same index, walking both sides exactly as
	 * plus does.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) - UNSAFE.getInt(rghtPos + 4L));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) - UNSAFE.getInt(rghtPos + 8L));
				lftBlock.writeLong(
						lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) - UNSAFE.getInt(rghtPos + 12L));
				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));
				rghtPos += 4L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values: 6 subtracts 6 and -4 subtracts 0, so left elements
	 * never grow.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeLong(
						lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
				lftBlock.writeLong(
						lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
				lftBlock.writeLong(
						lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getInt(rghtPos + 12L)));
				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, x), so a negative right value raises the left element: -3 turns left
	 * into left + 3, and 5 leaves it as is.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));
				// Float.BYTES is 4, the same width as an int, so these offsets equal the 4, 8 and
				// 12 used in the other methods and the step of 16 below.
				lftBlock.writeLong(
						lftBlockAddr + i + 1,
						lftBlock.readLong(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getInt(rghtPos + Float.BYTES)));
				lftBlock.writeLong(
						lftBlockAddr + i + 2,
						lftBlock.readLong(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getInt(rghtPos + Float.BYTES * 2)));
				lftBlock.writeLong(
						lftBlockAddr + i + 3,
						lftBlock.readLong(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getInt(rghtPos + Float.BYTES * 3)));
				rghtPos += Float.BYTES * 4;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += Float.BYTES;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Sets each left element to the right int at the same index, across the right vector's length.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Only writes occur here, so a left element's earlier contents never affect the
				// result.
				lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				lftBlock.writeLong(lftBlockAddr + i + 1, UNSAFE.getInt(rghtPos + Float.BYTES));
				lftBlock.writeLong(lftBlockAddr + i + 2, UNSAFE.getInt(rghtPos + Float.BYTES * 2));
				lftBlock.writeLong(lftBlockAddr + i + 3, UNSAFE.getInt(rghtPos + Float.BYTES * 3));
				rghtPos += Float.BYTES * 4;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				rghtPos += Float.BYTES;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false for every pair of vectors, without reading either one.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Always throws UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each left element with operator.applyAsLong(left value, right int). Unlike the
	 * arithmetic methods it does not spin when a validation fails; it hands the whole call to
	 * slowApplyAsLong, which redoes the size check and block resolution with volatile retries.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Fast path on right block: fall back to the slow path if it does not validate
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The return still runs the finally block, so this call's fence is released only
				// after slowApplyAsLong, which takes a fence of its own, has finished.
				slowApplyAsLong(left, right, operator);
				return;
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Fast path on left block failed
				slowApplyAsLong(left, right, operator);
				return;
			}

			// Both fast path succeeded: execute operator
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// The left value is always the first operator argument and the right int the
				// second, which matters for non-commutative operators such as subtraction.
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
				rghtPos += 16L;
				i += 4;
			}
			// When maxPos equals maxUnroll the unrolled loop covered everything and the tail call
			// is skipped; doRemains would also stop at once, since its own loop test fails.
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
	 * Throws UnsupportedOperationException for double operators, as applyAsInt does for int ones.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Throws UnsupportedOperationException for float operators as well.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Resolves both blocks like the arithmetic methods, spinning on volatile reads until each pair
	 * validates, then runs the same operator walk as applyAsLong. Being protected, it can also be
	 * reached by subclasses, and it acquires and releases its own fence independently of any
	 * caller's.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Slow path on right block: re-read it with volatile reads until it validates
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// Slow path succeeded: execute operator
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
				rghtPos += 16L;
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
	 * Applies the operator to one element: reads the left long at lftBlockAddr + i and the int at
	 * byte address rghtPos, then stores the result back at the same left index. It is static and
	 * uses only its arguments, so i and rghtPos must refer to the same element.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, final long rghtPos, BufferLongVectorBlock lftBlock,
			final int lftBlockAddr) {
		lftBlock.writeLong(
				lftBlockAddr + i,
				operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
	}

	/**
	 * Processes the leftover elements from rghtPos up to maxPos, four bytes and one left index per
	 * step; for example, rghtPos 8 bytes short of maxPos updates indices i and i + 1. Its i and
	 * rghtPos are parameters, so the caller's counters are unchanged.
	 */
	public static void doRemains(int i, LongBinaryOperator operator, long rghtPos, BufferLongVectorBlock lftBlock, final int lftBlockAddr,
			final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 4L;
			i++;
		}
	}

}
