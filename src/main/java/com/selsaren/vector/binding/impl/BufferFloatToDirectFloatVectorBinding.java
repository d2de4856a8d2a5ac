/*
 * Performs element-wise operations in place: left's floats sit in off-heap memory, reached through
 * UNSAFE at raw byte addresses, and right's floats are read from a buffer block by element index.
 * Each arithmetic, copy, compare and float-operator method follows the same path. It takes a
 * fence, casts both vectors and range-checks left against right's size. It then reads each
 * vector's block and position until validateBlock accepts them, and walks both vectors in step.
 * Every method that acquires a fence releases it, when non-null, in a finally block, so early
 * returns and exceptions release it too. Results are written only into left; right is only read.
 * The int, long and double operator variants throw instead.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding between a buffer float vector and a vector allocating off-heap float memory.
 */
public class BufferFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds right into left element by element, left[k] += right[k] for each of right's rghtLen
	 * elements.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any block or position is read and may be null; only a non-null
		// fence is released in the finally block below.
		final Object fence = acquireFence();
		try {
			// Only the IBlockVector part of these casts is checked here; the block type is checked
			// when getBlock's result is assigned below, so a vector of the wrong kind fails with
			// ClassCastException at one of those two points.
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
			// rghtLen drives both loops, and left is asked to check the range from 0 with that
			// length before any raw address is touched.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// A plain read of block and position is tried first; when validateBlock rejects the
			// pair, both are re-read with volatile reads until a valid pair is seen, with no bound
			// on the number of retries.
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Left's block and position go through the same plain-then-volatile retry, after
			// right's, so the two pairs are read at different moments.
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Right is addressed by element index: getBlockPosition gives the base index in its
			// buffer block and i is added per element. Left is addressed by byte address; the 2
			// passed below is the shift equals uses to turn a count into bytes (count << 2, four
			// bytes per float).
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			// maxPos is the address where the tail loop stops and maxUnroll where the
			// four-at-a-time loop stops, with 16 bytes per unrolled pass; if maxUnroll lies 32
			// bytes and maxPos 40 bytes past the start, two passes handle eight floats and the
			// tail the last two.
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			// lftPos advances in bytes (16 per pass) while i advances in elements (4 per pass);
			// the two must stay in step or left and right elements would be paired wrongly.
			while (lftPos < maxUnroll) {
				// Each line of a pass handles one element: byte offset 4 * j on left pairs with
				// index i + j on right, for j from 0 to 3.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + rghtBlock.readFloat(rghtBlockAddr + i + 1));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + rghtBlock.readFloat(rghtBlockAddr + i + 2));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + rghtBlock.readFloat(rghtBlockAddr + i + 3));
				lftPos += 16L;
				i += 4;
			}
			// The tail continues from where the unrolled loop stopped, one float (4 bytes, one
			// index) at a time.
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element: Math.max(0, r) turns negatives into 0, so
	 * left 1.5 with right -2 stays 1.5 and with right 3 becomes 4.5; a NaN in right still yields
	 * NaN, since Math.max returns NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
				lftPos += 16L;
				i += 4;
			}
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part: Math.min(0, r) turns positives into 0, so left 5 with right 2
	 * stays 5 and with right -2 becomes 3.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
				lftPos += 16L;
				i += 4;
			}
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts right from left in place, left[k] -= right[k], using the same fence, retry and
	 * unrolled walk as plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - rghtBlock.readFloat(rghtBlockAddr + i + 1));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - rghtBlock.readFloat(rghtBlockAddr + i + 2));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - rghtBlock.readFloat(rghtBlockAddr + i + 3));
				lftPos += 16L;
				i += 4;
			}
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.max(0, r), so only positive right values lower left: left 5 minus right 2
	 * gives 3, while right -2 leaves 5.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
				lftPos += 16L;
				i += 4;
			}
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, r), which is zero or negative, so left can only grow or stay: left 1
	 * with right -2 becomes 1 - (-2) = 3, while right 4 leaves 1.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
				lftPos += 16L;
				i += 4;
			}
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0.0F, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left's first rghtLen floats with right's values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				// Left's old value is never read here, so whatever left held before has no effect
				// on the result.
				UNSAFE.putFloat(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
				UNSAFE.putFloat(lftPos + 4L, rghtBlock.readFloat(rghtBlockAddr + i + 1));
				UNSAFE.putFloat(lftPos + 8L, rghtBlock.readFloat(rghtBlockAddr + i + 2));
				UNSAFE.putFloat(lftPos + 12L, rghtBlock.readFloat(rghtBlockAddr + i + 3));
				lftPos += 16L;
				i += 4;
			}
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares with Float.floatToIntBits, so any two NaNs compare equal while 0.0 and -0.0 compare
	 * unequal; two empty vectors return true since the loop never runs.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// The size check runs before the casts, so a size mismatch returns false without
			// touching either block; the finally block still releases the fence.
			if (right.size() != left.size()) {
				return false;
			}
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			// The end address is computed inline, with no unrolling: rghtLen << 2 is the byte
			// length, so 10 floats end 40 bytes past lftPos.
			final long maxUnroll = lftPos + (rghtLen << 2);
			int i = 0;
			while (lftPos < maxUnroll) {
				// Returns on the first differing element, leaving the rest unread.
				if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float.floatToIntBits(UNSAFE.getFloat(lftPos))) {
					return false;
				}
				lftPos += 4L;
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
	 * Throws UnsupportedOperationException for any input, before taking a fence or reading either
	 * vector.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	/**
	 * Throws an {@link UnsupportedOperationException} as float vectors do not support long operators.
	 * 
	 *  {@inheritDoc}
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	/**
	 * Throws an {@link UnsupportedOperationException} as float vectors do not support double operators.
	 * 
	 *  {@inheritDoc}
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}


	/**
	 * Replaces each left element with operator.applyAsFloat(leftValue, rightValue), left value
	 * first, so with (a, b) -> a * b, left 2 and right 3 become 6.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// A rejected plain read does not retry inline here: the whole operation is handed to
			// slowApplyAsFloat, which redoes the size read, range check and block reads with the
			// volatile retry. This method then returns, and its own fence is released in the
			// finally block.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The same hand-off happens when left's pair fails; the right pair read above is then
			// discarded and read again by slowApplyAsFloat.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) { 
				slowApplyAsFloat(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4L);
				applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8L);
				applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12L);
				lftPos += 16L;
				i += 4;
			}
			// Skipping doRemains when the two ends are equal changes nothing: the unrolled loop
			// has already moved lftPos to at least maxUnroll, so doRemains' loop would not run.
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
	 * Fallback for applyAsFloat that repeats volatile reads of each block and position until
	 * validateBlock accepts them, then walks the elements exactly as the fast path does. It
	 * acquires its own fence, so when called from applyAsFloat it runs while the caller's fence is
	 * still held.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>)right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>)left;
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
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);		
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
			int i = 0;
			while (lftPos < maxUnroll) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4L);
				applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8L);
				applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12L);
				lftPos += 16L;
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
	 * Applies operator to one element pair: it reads the float at byte address lftPos and element
	 * rghtBlockAddr + i of right's block, then stores the result back at lftPos. i is an element
	 * offset, while lftPos is already the absolute address for that element.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, BufferFloatVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
		UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), rghtBlock.readFloat(rghtBlockAddr + i)));		
	}

	/**
	 * Walks from lftPos up to maxPos one float at a time, moving the address by 4 bytes and i by
	 * one per step, so it must receive the i and lftPos at which the unrolled loop stopped; with
	 * lftPos at or past maxPos it does nothing.
	 */
	public static void doRemains(int i, FloatBinaryOperator operator, BufferFloatVectorBlock rghtBlock, int rghtBlockAddr, long lftPos,
			final long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			lftPos += 4L;
			i++;
		}
	}
}
