/*
 * Applies element-wise arithmetic from a right vector to a left vector, changing the left vector
 * in place. Each right element is a 64-bit long read straight from a memory address with
 * UNSAFE.getLong. Each left element is a float read and written through the ArrayFloatVector
 * block. Every supported operation holds a fence and checks the left bounds against the right
 * vector's size. It then gets a validated block and position pair for each side, turns them into a
 * start address and an element index, and runs a four-wide loop followed by a single-element tail.
 * applyAsFloat makes one plain read per side and falls back to slowApplyAsFloat, which retries
 * like the other operations.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding to perform {@link IVector} operations on {@link DirectLongVectorBlock} and
 * {@link ArrayFloatVector} {@link IBlockVector} instances.
 * @see AVectorBinding
 */
public class DirectLongToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right long to the matching left float in place. Java promotes the long to float
	 * before the addition, so values beyond 2^24 lose precision: 16777217 arrives as 16777216.0f.
	 */
	@Override
	public void plus(IVector left, IVector right) {

		// The fence is held for the whole operation. The finally block releases it only if
		// acquireFence returned non-null, and it does so even when a cast or checkIndex throws.
		Object fence = acquireFence();
		try {
			// Both casts throw ClassCastException for vectors that are not IBlockVector, before
			// any element is touched.
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			// The element count comes from the right vector alone, and the bounds of both loops
			// are derived from it.
			int rightLength = rightBv.size();

			// The left vector is checked against the right count before the first write, so a
			// failed check leaves it unmodified.
			leftBv.checkIndex(0, rightLength);

			// A plain read of block and position is tried first. Only if validateBlock rejects
			// that pair are both re-read with volatile reads, repeatedly, until a pair validates.
			// Block and position always come from the same attempt, so they are consistent with
			// each other.
			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			// The left side uses the same read-then-retry scheme, done after the right side has a
			// valid pair.
			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			// rightPos becomes a raw address passed to UNSAFE.getLong, while leftPos is an element
			// index inside the left float block. The two advance in step: 8 bytes on the right for
			// each single element on the left.
			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			// maxPos bounds the tail loop and maxUnroll bounds the four-wide loop; both come from
			// the same start address and count.
			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			// i is the element offset from leftPos and carries over from the unrolled loop into
			// the tail, so no element is processed twice. After two unrolled passes, rightPos has
			// moved 64 bytes and i is 8, so the next long pairs with leftPos + 8.
			int i = 0;
			// Each pass handles four elements: the long at rightPos + 8k is added to element
			// leftPos + i + k, for k from 0 to 3.
			while(rightPos < maxUnroll) {
				((ArrayFloatVector)leftBlock).
					writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) + UNSAFE.getLong(rightPos));
				((ArrayFloatVector)leftBlock).
					writeFloat(leftPos + i + 1, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 1) + UNSAFE.getLong(rightPos + 8));
				((ArrayFloatVector)leftBlock).
					writeFloat(leftPos + i + 2, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 2) + UNSAFE.getLong(rightPos + 16));
				((ArrayFloatVector)leftBlock).
					writeFloat(leftPos + i + 3, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 3) + UNSAFE.getLong(rightPos + 24));
				rightPos += 32;
				i += 4;
			}

			// The tail takes one 8-byte long per element until maxPos, covering what the four-wide
			// loop left over.
			while(rightPos < maxPos) {
				((ArrayFloatVector)leftBlock).
					writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) + UNSAFE.getLong(rightPos));
				rightPos += Long.BYTES;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same traversal as plus, but each right value first goes through Math.max(0, x), so negative
	 * values add nothing. A right value of -5 leaves the left element unchanged; a right value of
	 * 7 adds 7.0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			// Math.max here is the long overload, so the clamp to zero happens on the long before
			// the float conversion.
			while(rightPos < maxUnroll) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) + Math.max(0, UNSAFE.getLong(rightPos)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 1, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 1) + Math.max(0, UNSAFE.getLong(rightPos + 8)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 2, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 2) + Math.max(0, UNSAFE.getLong(rightPos + 16)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 3, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 3) + Math.max(0, UNSAFE.getLong(rightPos + 24)));
				rightPos += 32;
				i += 4;
			}

			// The tail clamps the same way as the four-wide loop, one element for every 8 bytes.
			while(rightPos < maxPos) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) + Math.max(0, UNSAFE.getLong(rightPos)));
				rightPos += Long.BYTES;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value through Math.min(0, x). A right value of 4
	 * changes nothing; a right value of -3 lowers the left element by 3.0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			while(rightPos < maxUnroll) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) + Math.min(0, UNSAFE.getLong(rightPos)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 1, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 1) + Math.min(0, UNSAFE.getLong(rightPos + 8)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 2, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 2) + Math.min(0, UNSAFE.getLong(rightPos + 16)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 3, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 3) + Math.min(0, UNSAFE.getLong(rightPos + 24)));
				rightPos += 32;
				i += 4;
			}

			while(rightPos < maxPos) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) + Math.min(0, UNSAFE.getLong(rightPos)));
				rightPos += Long.BYTES;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same traversal as plus with subtraction: each left element becomes the left value minus the
	 * right long converted to float.
	 */
	@Override
	public void minus(IVector left, IVector right) {

		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			// The offsets match plus: the long at rightPos + 8k is subtracted from element leftPos
			// + i + k.
			while(rightPos < maxUnroll) {
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) - UNSAFE.getLong(rightPos));
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i + 1, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 1) - UNSAFE.getLong(rightPos + 8));
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i + 2, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 2) - UNSAFE.getLong(rightPos + 16));
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i + 3, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 3) - UNSAFE.getLong(rightPos + 24));
				rightPos += 32;
				i += 4;
			}

			while(rightPos < maxPos) {
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) - UNSAFE.getLong(rightPos));
				rightPos += Long.BYTES;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts max(0, x). A right value of 6 lowers the left element by 6.0; a right value of -6
	 * leaves it unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			while(rightPos < maxUnroll) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) - Math.max(0, UNSAFE.getLong(rightPos)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 1, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 1) - Math.max(0, UNSAFE.getLong(rightPos + 8)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 2, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 2) - Math.max(0, UNSAFE.getLong(rightPos + 16)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 3, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 3) - Math.max(0, UNSAFE.getLong(rightPos + 24)));
				rightPos += 32;
				i += 4;
			}

			while(rightPos < maxPos) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) - Math.max(0, UNSAFE.getLong(rightPos)));
				rightPos += Long.BYTES;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts min(0, x), which raises the left element by the size of a negative right value. A
	 * right value of -2 adds 2.0; a right value of 2 changes nothing.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			while(rightPos < maxUnroll) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) - Math.min(0, UNSAFE.getLong(rightPos)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 1, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 1) - Math.min(0, UNSAFE.getLong(rightPos + 8)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 2, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 2) - Math.min(0, UNSAFE.getLong(rightPos + 16)));
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i + 3, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i + 3) - Math.min(0, UNSAFE.getLong(rightPos + 24)));
				rightPos += 32;
				i += 4;
			}

			while(rightPos < maxPos) {
				((ArrayFloatVector)leftBlock).
						writeFloat(leftPos + i, ((ArrayFloatVector)leftBlock).readFloat(leftPos + i) - Math.min(0, UNSAFE.getLong(rightPos)));
				rightPos += Long.BYTES;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rightLength left elements with the right longs converted to float. Left
	 * values are only written here, never read, so earlier contents have no effect.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			while(rightPos < maxUnroll) {
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i, UNSAFE.getLong(rightPos));
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i + 1, UNSAFE.getLong(rightPos + 8));
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i + 2, UNSAFE.getLong(rightPos + 16));
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i + 3, UNSAFE.getLong(rightPos + 24));
				rightPos += 32;
				i += 4;
			}
			while(rightPos < maxPos) {
				((ArrayFloatVector)leftBlock).
				writeFloat(leftPos + i, UNSAFE.getLong(rightPos));
				rightPos += Long.BYTES;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reports false for every pair of vectors, without reading either vector or acquiring a fence.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the float form of apply is supported here. The int, long and double forms throw
	 * UnsupportedOperationException with the runtime class name in the message.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Unlike the other operations, this one makes a single plain read per side. If either pair
	 * fails validation, it passes the whole call to slowApplyAsFloat, which starts over, and then
	 * returns. The outer fence stays held during that call and is released by this finally
	 * afterwards.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				// Returning here skips the loops below, so the right elements are applied once, by
				// the slow path only.
				slowApplyAsFloat(left, right, operator);
				return;
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			// From here on, the work is the same as in slowApplyAsFloat, with both pairs already
			// validated by the first read.
			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			// applyOperation gets the unchanged base leftPos and a separate element offset.
			// rightPos + 8k is matched with offset i + k, so each long lands on its own element.
			while (rightPos < maxUnroll) {
				applyOperation(i, operator, rightPos, (ArrayFloatVector) leftBlock, leftPos);
				applyOperation(i + 1, operator, rightPos + 8, (ArrayFloatVector) leftBlock, leftPos);
				applyOperation(i + 2, operator, rightPos + 16, (ArrayFloatVector) leftBlock, leftPos);
				applyOperation(i + 3, operator, rightPos + 24, (ArrayFloatVector) leftBlock, leftPos);
				rightPos += 32;
				i += 4;
			}

			// When maxPos equals maxUnroll, the four-wide loop has already reached the end and
			// there is nothing left, so the call is skipped.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rightPos, (ArrayFloatVector) leftBlock, leftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The fallback for applyAsFloat spins on volatile reads until both pairs validate, then runs
	 * the same loops. It acquires its own fence, so when called from applyAsFloat two fences are
	 * held, and this inner one is released first.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector rightBv = (IBlockVector)right;
			IBlockVector leftBv = (IBlockVector)left;

			int rightLength = rightBv.size();

			leftBv.checkIndex(0, rightLength);

			Object rightBlock = rightBv.getBlock();
			long rightSeqPos = rightBv.getPosition();
			if (!ABlockVector.validateBlock(rightBlock, rightSeqPos)) {
				do {
					rightBlock = rightBv.getBlockVolatile();
					rightSeqPos = rightBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rightBlock, rightSeqPos));
			}

			Object leftBlock = leftBv.getBlock();
			long leftSeqPos = leftBv.getPosition();
			if (!ABlockVector.validateBlock(leftBlock, leftSeqPos)) {
				do {
					leftBlock = leftBv.getBlockVolatile();
					leftSeqPos = leftBv.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftBlock, leftSeqPos));
			}

			long rightPos = getPos(rightBlock, rightSeqPos, 3);
			int leftPos = ABlockVector.getBlockPosition(leftSeqPos);

			long maxPos = getMaxPos(rightPos, rightLength, 3);
			long maxUnroll = getMaxUnroll(rightPos, rightLength, 3, 32);

			int i = 0;
			while (rightPos < maxUnroll) {
				applyOperation(i, operator, rightPos, (ArrayFloatVector) leftBlock, leftPos);
				applyOperation(i + 1, operator, rightPos + 8, (ArrayFloatVector) leftBlock, leftPos);
				applyOperation(i + 2, operator, rightPos + 16, (ArrayFloatVector) leftBlock, leftPos);
				applyOperation(i + 3, operator, rightPos + 24, (ArrayFloatVector) leftBlock, leftPos);
				rightPos += 32;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rightPos, (ArrayFloatVector) leftBlock, leftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to one element. The left float at leftPos + i is the first operand and
	 * the long read at address rightPos is the second; the result overwrites that left element.
	 * Callers must pass rightPos already advanced to the address that matches offset i.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, long rightPos, ArrayFloatVector leftBlock, int leftPos) {
		leftBlock.
			writeFloat(leftPos + i,
				operator.applyAsFloat(leftBlock.readFloat(leftPos + i), UNSAFE.getLong(rightPos)));
	}

	/**
	 * Processes the remaining elements one at a time. Each step moves the address by 8 bytes and i
	 * by one, until rightPos reaches maxPos. i and rightPos are parameters, so the caller's own
	 * variables are not changed, and nothing runs if rightPos already equals or exceeds maxPos.
	 */
	public static void doRemains(int i, FloatBinaryOperator operator, long rightPos, ArrayFloatVector leftBlock, int leftPos, long maxPos) {
		while(rightPos < maxPos) {
			applyOperation(i, operator, rightPos, leftBlock, leftPos);
			rightPos += Long.BYTES;
			++i;
		}
	}
}
