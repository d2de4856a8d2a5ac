/*
 * Performs element-wise arithmetic, copying, comparison and double-operator application between
 * two vectors whose storage is BufferDoubleVectorBlocks, always writing results into the left
 * vector. Every method that does work takes a fence from the parent binding, casts both arguments
 * to IBlockVector and range-checks left against right's length. It then reads each vector's block
 * and position together and loops over right's elements using block offsets. The fence is released
 * in a finally block, and only when it is non-null. applyAsDouble makes one non-volatile attempt
 * and hands off to slowApplyAsDouble when a block snapshot fails validation, while the int, long
 * and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding between two vectors backed by {@link BufferDoubleVectorBlock}s.
 */
public class BufferDoubleToBufferDoubleVectorBinding
		extends
			AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index, touching only indices 0 to
	 * n-1 of left where n is right's size; for example left [1, 2] and right [4, 5] become left
	 * [5, 7].
	 */
	@Override
	public void plus(IVector left, final IVector right) {
		// The fence may be null, so the finally block releases it only when present; everything
		// from the casts to the last write runs while it is held.
		Object fence = acquireFence();
		try {
			// The casts are unchecked, so a block of another type only fails with
			// ClassCastException when getBlock is assigned to a BufferDoubleVectorBlock variable,
			// which still happens before any element is written.
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			// Right's size is the loop bound for every element below; a zero size skips the loop
			// and leaves left unchanged.
			final int rghtLen = rght.size();
			// The range check on left runs before either block is read, so a left vector too short
			// for right's length is rejected before any write.
			lft.checkIndex(0, rghtLen);
			// Block and position are first read with plain getters; only if validateBlock rejects
			// that pair are both re-read through the volatile getters, and the retry loop has no
			// bound, spinning until a consistent pair is seen.
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Same snapshot-and-retry sequence for the left vector, done after the right one so
			// both pairs are validated before the loop starts.
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// getBlockPosition turns the long vector position into an int offset inside the block;
			// element i then lives at offset plus i on each side.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element, since Math.max(0, r) turns negatives into
	 * zero; left [1, 1] with right [2, -3] becomes [3, 1].
	 */
	@Override
	public void plusPositiveValues(IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
				// Math.max returns NaN when r is NaN, so a NaN on the right still makes the left
				// element NaN.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element through Math.min(0, r); left [1, 1] with
	 * right [2, -3] becomes [1, -2].
	 */
	@Override
	public void plusNegativeValues(IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts by adding the negated right element; left [5, 5] with right [2, -3] becomes [3,
	 * 8].
	 */
	@Override
	public void minus(IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each right element; left [5, 5] with right [2, -3]
	 * becomes [3, 5], because the -3 is clamped to zero first.
	 */
	@Override
	public void minusPositiveValues(IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts the negative part, which raises left by each negative's magnitude; left [5, 5]
	 * with right [2, -3] gives -min(0, -3) = 3 for the second slot and becomes [5, 8].
	 */
	@Override
	public void minusNegativeValues(IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left's first n elements with right's values through writeDouble instead of
	 * accumulating; left elements past n keep their old values.
	 */
	@Override
	public void copyFrom(IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The size check runs under the fence but before the casts, so vectors of different sizes
	 * return false without being cast at all.
	 */
	@Override
	public boolean equals(IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
				// Comparing doubleToLongBits values makes every NaN equal to every NaN, since that
				// method collapses them to one bit pattern, and makes 0.0 differ from -0.0; the
				// first mismatch returns false and the finally block still releases the fence.
				if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i)) != Double
						.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Throws at once, before any fence is acquired; the long and float variants below behave the
	 * same way.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the operator to each pair and stores the result in left, using the plain getters
	 * only once per vector instead of spinning.
	 */
	@Override
	public void applyAsDouble(IVector left, final IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// An invalid snapshot hands off to slowApplyAsDouble and returns; no element has been
			// written yet, so the slow path starts from the original left values.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The slow path acquires its own fence while this method's fence is still held;
				// the outer one is released by the finally block here after the call returns.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// With operator (a, b) -> a * b, left [2, 3] and right [4, 5] become left [8, 15].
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
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Repeats the cast, the range check and both snapshots from the start, but retries each block
	 * with volatile reads until validation passes instead of giving up.
	 */
	protected void slowApplyAsDouble(IVector left, final IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
	 * Updates one element: reads left at its offset plus i, passes it as the operator's first
	 * argument with right's element as the second, and writes the result back to the same left
	 * slot. It acquires no fence itself, so callers wrap it in one.
	 */
	public static void applyOperation(final int i,
			DoubleBinaryOperator operator,
			BufferDoubleVectorBlock rghtBlock,
			final int rghtBlockAddr,
			BufferDoubleVectorBlock lftBlock,
			final int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i,
				operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readDouble(rghtBlockAddr + i)));
	}

}
