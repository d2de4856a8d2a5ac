/*
 * Performs element-wise arithmetic, copying, equality testing and custom double operations between
 * two vectors of doubles. The left vector is backed by a BufferDoubleVectorBlock, and every result
 * is written into it. The right vector is backed by a DirectDoubleVectorBlock, and its values are
 * read straight from memory through UNSAFE. Each operation takes a fence and casts both vectors.
 * It then reads a block and position pair for each side, re-reading until
 * ABlockVector.validateBlock accepts the pair. It walks the right side by byte address in 8-byte
 * steps while indexing the left side by element, four elements per pass, with a tail loop for the
 * rest. applyAsDouble hands off to slowApplyAsDouble when a pair fails validation on the first
 * read.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimized implementation of the bindings between IBlockVector with DirectDoubleVectorBlock and  BufferDoubleVectorBlock.
 */
public class DirectDoubleToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index, in place. For example, left
	 * [1, 2] plus right [3, 4] leaves left as [4, 6]. Only the first right.size() left elements
	 * are read or written.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			// These casts fail with ClassCastException if either argument is not an IBlockVector.
			// The finally block below still releases the fence in that case.
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// The right vector's length sets how much work is done, and the left vector is checked
			// for that range from index 0. A longer left vector keeps its trailing elements
			// untouched, because both loops stop at the right vector's end.
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			// The block and its position must come from one consistent snapshot, so they are
			// validated as a pair. If the cheap plain reads give a pair that validateBlock
			// rejects, the loop spins on the volatile getters until a matching pair is seen.
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			// The left block is addressed in whole elements from this offset, which is why i grows
			// by 1 per double. The right side is addressed in bytes, which is why rghtPos grows by
			// 8.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// This is the end address of the right vector's data. It is derived from the start
			// address and rghtLen, with a shift of 3 that matches the 8-byte stride of a double.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// This bound marks where the four-wide loop stops, since each pass consumes 32 bytes,
			// that is four doubles. Whatever it leaves is finished by the tail loop, which
			// continues from the same rghtPos and i.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			// Each pass reads right doubles at offsets 0, 8, 16 and 24 and pairs them with left
			// indices i to i+3. The next pass starts 32 bytes and four indices further on.
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getDouble(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + UNSAFE.getDouble(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + UNSAFE.getDouble(rghtPos + 16L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + UNSAFE.getDouble(rghtPos + 24L));
				rghtPos += 32L;
				i = i + 4;
			}

			// The tail loop handles the last elements one at a time. For example, with 10
			// elements, if the unrolled loop covers 8 of them, i starts here at 8 and this loop
			// handles indices 8 and 9.
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getDouble(rghtPos));
				rghtPos += 8L;
				i = i + 1;
			}
		} finally {
			// acquireFence can give null, and then there is nothing to release. Releasing in
			// finally keeps the fence from being held after an exception.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element, because Math.max(0, r) turns negatives
	 * into 0. For example, left 5 plus right 3 gives 8, while left 5 plus right -2 stays 5. A NaN
	 * on the right still passes through Math.max and makes the left element NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.max(0d, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + Math.max(0d, UNSAFE.getDouble(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + Math.max(0d, UNSAFE.getDouble(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + Math.max(0d, UNSAFE.getDouble(rghtPos + 24L)));
				rghtPos += 32L;
				i = i + 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.max(0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				i = i + 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element, because Math.min(0, r) turns positives
	 * into 0. For example, left 5 plus right -2 gives 3, while left 5 plus right 3 stays 5.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.min(0d, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + Math.min(0d, UNSAFE.getDouble(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + Math.min(0d, UNSAFE.getDouble(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + Math.min(0d, UNSAFE.getDouble(rghtPos + 24L)));
				rghtPos += 32L;
				i = i + 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.min(0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				i = i + 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the left element at the same index, so left [5, 5] minus
	 * right [2, 7] becomes [3, -2]. It reads and writes in the same order as plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getDouble(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - UNSAFE.getDouble(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - UNSAFE.getDouble(rghtPos + 16L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - UNSAFE.getDouble(rghtPos + 24L));
				rghtPos += 32L;
				i = i + 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getDouble(rghtPos));
				rghtPos += 8L;
				i = i + 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values, so left 5 with right 3 becomes 2, while left 5 with
	 * right -2 stays 5.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.max(0d, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - Math.max(0d, UNSAFE.getDouble(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - Math.max(0d, UNSAFE.getDouble(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - Math.max(0d, UNSAFE.getDouble(rghtPos + 24L)));
				rghtPos += 32L;
				i = i + 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.max(0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				i = i + 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative right values, so left 5 with right -2 becomes 7, while left 5 with
	 * right 3 stays 5.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.min(0d, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - Math.min(0d, UNSAFE.getDouble(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - Math.min(0d, UNSAFE.getDouble(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - Math.min(0d, UNSAFE.getDouble(rghtPos + 24L)));
				rghtPos += 32L;
				i = i + 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.min(0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				i = i + 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right.size() left elements with the right values and never reads the
	 * old left values. Any left elements beyond that length keep their contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getDouble(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getDouble(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getDouble(rghtPos + 16L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getDouble(rghtPos + 24L));
				rghtPos += 32L;
				i = i + 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getDouble(rghtPos));
				rghtPos += 8L;
				i = i + 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares the two vectors element by element and returns true only when the sizes match and
	 * every pair has the same bit pattern. This loop is not unrolled, so it can stop at the first
	 * mismatch.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			// Because the sizes are checked here first, the checkIndex call below always covers
			// exactly the left vector's full length.
			if(right.size() != left.size()) {
				return false;
			}

			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Despite its name, this is the end address of the whole right vector, found by
			// shifting rghtLen left by 3 to turn elements into bytes. With rghtLen 0 it equals
			// rghtPos, so the loop is skipped and the method returns true.
			final long maxUnroll = rghtPos + (rghtLen << 3);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Comparing doubleToLongBits values treats every NaN as equal to every other NaN,
				// since that method maps all NaNs to one bit pattern. It also treats 0.0 and -0.0
				// as different, unlike ==.
				if (Double.doubleToLongBits(UNSAFE.getDouble(rghtPos)) != Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
					return false;
				}
				rghtPos += 8L;
				i = i + 1;
			}
			// Returning from inside try still runs the finally block, so the fence is released on
			// both the true path and the early false path.
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only double operators are supported for this pair of block types; int, long and float
	 * variants always throw.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the operator to each (left, right) pair and stores the result in left. Unlike the
	 * other operations, it does not spin when a pair fails validation on the first read. Instead
	 * it hands the whole job to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// slowApplyAsDouble takes its own fence while this one is still held. The return
			// leaves through finally, which releases this method's fence after the fallback has
			// finished.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// This block has been repacked, we can use the slow version
				slowApplyAsDouble(left, right, operator);
				return;
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// This block has been repacked, we can use the slow version
				slowApplyAsDouble(left, right, operator);
				return;
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24L, lftBlock, lftBlockAddr);
				rghtPos += 32L;
				i = i + 4;
			}

			// When the two bounds are equal, the unrolled loop has already consumed every element,
			// so the tail call is skipped. doRemains would also do nothing in that case, because
			// its loop condition fails at once.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Slow version of applyAsDouble for the case where a vector has been repacked while the bindings are running
	 *
	 * @param left     The left side of the operation
	 * @param right    The right side of the operation
	 * @param operator The binary operator to apply
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// This fence is separate from any fence held by a caller such as applyAsDouble. The block
		// and position pairs are re-read here with the same spin-until-valid loop that the
		// arithmetic operations use.
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Read right
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Read left
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Not thread safe from here, we suppose that no other thread can modify underlying blocks

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24L, lftBlock, lftBlockAddr);
				rghtPos += 32L;
				i = i + 4;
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
	 * Reads the left element at lftBlockAddr + i and the right double at byte address rghtPos,
	 * passes them to the operator in that order, and writes the result back into the left element.
	 * An operator that is not commutative therefore sees left first and right second.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, long rghtPos, BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getDouble(rghtPos)));
	}

	/**
	 * Applies the operator element by element from the given index and address until rghtPos
	 * reaches maxPos. i and rghtPos advance together, by 1 index and 8 bytes per element. If
	 * rghtPos already equals maxPos, nothing is written.
	 */
	public static void doRemains(int i, DoubleBinaryOperator operator, long rghtPos, BufferDoubleVectorBlock lftBlock, int lftBlockAddr, long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 8L;
			i = i + 1;
		}
	}
}
