/*
 * Adds, subtracts, copies, compares or combines int elements of an off-heap right-hand vector into
 * a buffer-backed left-hand vector, writing results in place into the left block. Each operation
 * follows the same path. It takes the fence from the base class, casts both vectors to their block
 * types, checks that the left vector covers the right's length, and finds a valid block and
 * position for each side. It then walks the right side by raw memory address, four bytes per int,
 * while stepping the left side one int slot at a time. Only the int operator path is supported;
 * the long, double and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding that applies element-wise operations of an off-heap direct int vector (right)
 * onto a buffer-backed int vector (left).
 */
public class DirectIntegerToBufferIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element, so left[k] becomes left[k] + right[k]
	 * for k below the right vector's size. Int addition wraps silently on overflow, for example
	 * Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// acquireFence may return null, so the finally block releases it only when one was handed
		// out; the release still runs on an exception or an early return.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			// Asks the left vector to check the range 0 to rghtLen before anything is read or
			// written, because every later loop is driven by the right vector's length alone.
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The cheap plain reads are tried first. If the block and position pair is not valid,
			// the volatile getters are re-read until validateBlock accepts a pair, so the loop
			// keeps spinning for as long as no valid pair is seen.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Same pattern for the left side, done after the right side is settled; the two
			// vectors are resolved independently of each other.
			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The right side becomes a raw memory address that UNSAFE.getInt reads from, while the
			// left side stays an int-slot index into the buffer block. That is why l advances by 4
			// per element but i advances by 1.
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			// The shift 2 matches 4-byte ints, as equals shows by computing its end as rghtPos +
			// (rghtLen << 2). The 16 is the number of bytes one unrolled step consumes: four ints
			// at l, l+4, l+8 and l+12.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			// Each pass handles four elements. For example, if the unroll bound allows one pass
			// over six elements, slots 0 to 3 are done here, and the tail loop below picks up
			// slots 4 and 5 with l and i carried over.
			for (; l < maxUnroll; i+=4) {
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)+UNSAFE.getInt(l));
				lftBlock.writeInt(lftBlockAddr+i+1, lftBlock.readInt(lftBlockAddr+i+1)+UNSAFE.getInt(l+4));
				lftBlock.writeInt(lftBlockAddr+i+2, lftBlock.readInt(lftBlockAddr+i+2)+UNSAFE.getInt(l+8));
				lftBlock.writeInt(lftBlockAddr+i+3, lftBlock.readInt(lftBlockAddr+i+3)+UNSAFE.getInt(l+12));
				l+=16;
			}
			// The tail resumes from the l and i left by the unrolled loop and finishes the
			// elements the four-wide steps could not cover. With zero elements, both loops run no
			// passes and nothing is written.
			for (; l < maxPos; l += 4, i++) 
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)+UNSAFE.getInt(l));
			
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Adds only the positive part of each right element, using Math.max(0, x), so negative right
	 * values leave the left unchanged. For example, with left 5, right -3 leaves 5 and right 4
	 * gives 9.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll;i+=4) {
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)+Math.max(0,UNSAFE.getInt(l)));
				lftBlock.writeInt(lftBlockAddr+i+1, lftBlock.readInt(lftBlockAddr+i+1)+Math.max(0,UNSAFE.getInt(l+4)));
				lftBlock.writeInt(lftBlockAddr+i+2, lftBlock.readInt(lftBlockAddr+i+2)+Math.max(0,UNSAFE.getInt(l+8)));
				lftBlock.writeInt(lftBlockAddr+i+3, lftBlock.readInt(lftBlockAddr+i+3)+Math.max(0,UNSAFE.getInt(l+12)));
				l+=16;
			}

			for (; l < maxPos; l += 4, i++)
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)+Math.max(0,UNSAFE.getInt(l)));
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Adds only the negative part of each right element, using Math.min(0, x), so positive right
	 * values leave the left unchanged. For example, with left 5, right -3 gives 2 and right 4
	 * leaves 5.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll; i += 4) {
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)+Math.min(0,UNSAFE.getInt(l)));
				lftBlock.writeInt(lftBlockAddr+i+1, lftBlock.readInt(lftBlockAddr+i+1)+Math.min(0,UNSAFE.getInt(l+4)));
				lftBlock.writeInt(lftBlockAddr+i+2, lftBlock.readInt(lftBlockAddr+i+2)+Math.min(0,UNSAFE.getInt(l+8)));
				lftBlock.writeInt(lftBlockAddr+i+3, lftBlock.readInt(lftBlockAddr+i+3)+Math.min(0,UNSAFE.getInt(l+12)));
				l+=16;
			}

			for (; l < maxPos; l += 4, i++)
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)+Math.min(0,UNSAFE.getInt(l)));
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Subtracts each right element from the matching left element in place, with the same unrolled
	 * pass and tail loop as plus. Int subtraction wraps silently on overflow.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll; i+=4) {
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)-UNSAFE.getInt(l));
				lftBlock.writeInt(lftBlockAddr+i+1, lftBlock.readInt(lftBlockAddr+i+1)-UNSAFE.getInt(l+4));
				lftBlock.writeInt(lftBlockAddr+i+2, lftBlock.readInt(lftBlockAddr+i+2)-UNSAFE.getInt(l+8));
				lftBlock.writeInt(lftBlockAddr+i+3, lftBlock.readInt(lftBlockAddr+i+3)-UNSAFE.getInt(l+12));
				l+=16;
			}
			
			for (; l < maxPos; l += 4, i++)
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)-UNSAFE.getInt(l));
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Subtracts only positive right values, using Math.max(0, x). For example, with left 5, right
	 * 4 gives 1 and right -3 leaves 5.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll; i+=4) {
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)-Math.max(0,UNSAFE.getInt(l)));
				lftBlock.writeInt(lftBlockAddr+i+1, lftBlock.readInt(lftBlockAddr+i+1)-Math.max(0,UNSAFE.getInt(l+4)));
				lftBlock.writeInt(lftBlockAddr+i+2, lftBlock.readInt(lftBlockAddr+i+2)-Math.max(0,UNSAFE.getInt(l+8)));
				lftBlock.writeInt(lftBlockAddr+i+3, lftBlock.readInt(lftBlockAddr+i+3)-Math.max(0,UNSAFE.getInt(l+12)));
				l+=16;
			}
			
			for (; l < maxPos; l += 4, i++)
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)-Math.max(0,UNSAFE.getInt(l)));
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Subtracts the negative part of each right element, which raises the left value. For example,
	 * with left 5, right -3 gives 8 and right 4 leaves 5. A right value of Integer.MIN_VALUE
	 * wraps, because negating it overflows int.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll; i += 4) {
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)-Math.min(0,UNSAFE.getInt(l)));
				lftBlock.writeInt(lftBlockAddr+i+1, lftBlock.readInt(lftBlockAddr+i+1)-Math.min(0,UNSAFE.getInt(l+4)));
				lftBlock.writeInt(lftBlockAddr+i+2, lftBlock.readInt(lftBlockAddr+i+2)-Math.min(0,UNSAFE.getInt(l+8)));
				lftBlock.writeInt(lftBlockAddr+i+3, lftBlock.readInt(lftBlockAddr+i+3)-Math.min(0,UNSAFE.getInt(l+12)));
				l+=16;
			}

			for (; l < maxPos; l += 4, i++)
				lftBlock.writeInt(lftBlockAddr+i, lftBlock.readInt(lftBlockAddr+i)-Math.min(0,UNSAFE.getInt(l)));
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Overwrites the first rghtLen left slots with the right elements, without reading the old
	 * left values. Left slots past the right vector's length keep their contents.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll; i+=4) {
				lftBlock.writeInt(lftBlockAddr+i, UNSAFE.getInt(l));
				lftBlock.writeInt(lftBlockAddr+i+1, UNSAFE.getInt(l+4));
				lftBlock.writeInt(lftBlockAddr+i+2, UNSAFE.getInt(l+8));
				lftBlock.writeInt(lftBlockAddr+i+3, UNSAFE.getInt(l+12));
				l+=16;
			}
			
			for (; l < maxPos; l += 4, i++)
				lftBlock.writeInt(lftBlockAddr+i, UNSAFE.getInt(l));
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Reports whether both vectors have the same size and hold equal ints at every index. It stops
	 * at the first mismatch, and the finally block still releases the fence on that early return.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			// The size check comes before the casts and block lookups, so vectors of different
			// length are rejected without touching either block.
			if (right.size() != left.size())
				return false;
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// Here the end address is computed directly as the start plus four bytes per element,
			// and a single non-unrolled loop is used. For example, three elements starting at
			// address A end at A + 12.
			final long maxUnroll = rghtPos + (rghtLen << 2);

			int i = 0;
			for (long l = rghtPos; l < maxUnroll; l += 4, i++) {
				// A mismatch returns at once; the remaining elements are not read.
				if (UNSAFE.getInt(l) != lftBlock.readInt(lftBlockAddr+i))
					return false;
			}

		} finally {
			if (fence != null)
				releaseFence(fence);
		}
		// Reached only after every element has matched, including the case where both sizes are
		// zero.
		return true;
	}

	/**
	 * Replaces each left element with operator.applyAsInt(left[k], right[k]), with the left value
	 * as the first argument and the right value as the second. For example, (a, b) -> a * b with
	 * left 3 and right 4 stores 12.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Unlike the other operations, an invalid block on either side does not spin here.
				// The work is handed to slowApplyAsInt, which starts over and acquires its own
				// fence while this one is still held. This method's finally block then releases
				// the outer fence.
				slowApplyAsInt(left,right,operator);
				return;
			}

			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsInt(left,right,operator);
				return;
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll; i+=4) {
				applyOperation(i,operator,l,lftBlock, lftBlockAddr);
				applyOperation(i+1,operator,l+4,lftBlock, lftBlockAddr);
				applyOperation(i+2,operator,l+8,lftBlock, lftBlockAddr);
				applyOperation(i+3,operator,l+12,lftBlock, lftBlockAddr);
				l+=16;
			}
			// The tail helper is called only when the unrolled bound falls short of the full end
			// address; when the two bounds are equal, every element has already been processed.
			if (maxPos!=maxUnroll)
				doRemains(i, operator, l, lftBlock, lftBlockAddr, maxPos);
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Only int operators are supported for this pair of vector types; the long, double and float
	 * variants always throw UnsupportedOperationException.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	/**
	 * Fallback for applyAsInt. It repeats the casts and the range check, then re-reads both sides
	 * and spins on the volatile getters until each block and position pair validates. After that
	 * it runs the same unrolled pass and tail as the fast path.
	 */
	protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0,rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long l = rghtPos;
			for (; l < maxUnroll; i+=4) {
				applyOperation(i,operator,l,lftBlock, lftBlockAddr);
				applyOperation(i+1,operator,l+4,lftBlock, lftBlockAddr);
				applyOperation(i+2,operator,l+8,lftBlock, lftBlockAddr);
				applyOperation(i+3,operator,l+12,lftBlock, lftBlockAddr);
				l+=16;
			}
			if (maxPos!=maxUnroll)
				doRemains(i, operator, l, lftBlock, lftBlockAddr, maxPos);
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Reads the left slot at lftBlockAddr + i and the right int at raw address l, applies the
	 * operator with the left value first, and writes the result back into the same left slot. i is
	 * an int-slot offset while l is a byte address.
	 */
	public static void applyOperation(final int i, final IntBinaryOperator operator, final long l, BufferIntegerVectorBlock lftBlock, final int lftBlockAddr) {
		lftBlock.writeInt(lftBlockAddr+i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr+i), UNSAFE.getInt(l)));
	}

	/**
	 * Continues from the slot index and byte address where the unrolled loop stopped, advancing l
	 * by 4 bytes and i by one slot until l reaches maxPos. If l already equals maxPos, it does
	 * nothing.
	 */
	public static void doRemains(int i, IntBinaryOperator operator, long l, BufferIntegerVectorBlock lftBlock, final int lftBlockAddr, final long maxPos) {
		for (; l < maxPos; l += 4, i++)
			applyOperation(i,operator, l, lftBlock,lftBlockAddr);
	}
	
}
