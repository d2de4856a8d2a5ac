/*
 * Combines a block-backed float vector (right) into an ArrayFloatVector (left), updating left's
 * float array in place so every result is rounded to float. The six arithmetic methods, copyFrom,
 * equals and slowApplyAsFloat share one sequence. They acquire a fence, cast, check left with
 * right's length, obtain a block and position pair that ABlockVector.validateBlock accepts, then
 * walk right's length from the derived block offset. applyAsFloat tries the plain pair once and
 * delegates to slowApplyAsFloat if it fails. Fences are released in finally and only when
 * non-null, so the early returns in equals and applyAsFloat still release them.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class responsible for managing operations between a
 * {@link BufferFloatVectorBlock} IVector and a {@link ArrayFloatVector} IVector.
 *
 */
public class BufferFloatToArrayFloatVectorBinding extends AVectorBinding {

	/**
	 * Float addition in place rounds each result to float. For example, 16777216f + 1f stays
	 * 16777216f, whereas the double-array binding would keep the 1.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence may be null. The finally block releases it only when non-null, including when
		// a cast, the index check or the loop throws.
		Object fence = acquireFence();
		try {
			// A right that is not an IBlockVector, or a left that is not an ArrayFloatVector,
			// throws ClassCastException before any write. The BufferFloatVectorBlock type argument
			// is erased and not checked here.
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			// Left is checked for right's length before the loop writes indexes 0 to rghtLen minus
			// one. Left slots beyond that keep their values, and an empty right writes nothing.
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();

			// If the plainly read pair fails validateBlock, both values are re-read through the
			// volatile getters. The check repeats without limit until the pair passes.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			// The position is turned into a block-local start, and element i of right is read at
			// that start plus i. A start of 4 with size 2 reads 4 and 5.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] += rghtBlock.readFloat(rghtBlockAddr + i);
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are added, because negatives become 0. Right [-2, 3]
				// onto left [1, 1] gives [1, 4], and a NaN read still reaches left as NaN.
				lftArray[i] += Math.max(0.f, rghtBlock.readFloat(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values are added, so right [-2, 3] onto left [1, 1] gives
				// [-1, 1].
				lftArray[i] += Math.min(0.f, rghtBlock.readFloat(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Subtracts each right float from the matching left slot, rounding to float. Right
				// [2, 3] from left [5, 5] gives [3, 2].
				lftArray[i] -= rghtBlock.readFloat(rghtBlockAddr + i);
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Positive parts are subtracted and negatives ignored, so right [-2, 3] from left
				// [5, 5] gives [5, 2].
				lftArray[i] -= Math.max(0.f, rghtBlock.readFloat(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, x) removes negative parts, which raises left. Right [-2, 3]
				// from left [5, 5] gives [7, 5].
				lftArray[i] -= Math.min(0.f, rghtBlock.readFloat(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Both sides are float, so the copy is bit-for-bit with no widening or rounding.
				lftArray[i] = rghtBlock.readFloat(rghtBlockAddr + i);
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// Sizes are compared through the IVector interface before any cast or block access, so
			// different lengths are unequal without reading elements. Because this runs inside the
			// try, the fence is still released.
			if (right.size() != left.size()) {
				return false;
			}

			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			// With sizes already equal, this checks left for the same range the comparison loop
			// reads.
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Comparing floatToIntBits rather than using == makes every NaN equal to every
				// other NaN, since all NaNs map to one pattern, while 0.0f and -0.0f differ. So
				// [NaN] equals [NaN], but [0.0f] does not equal [-0.0f].
				if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float.floatToIntBits(lftArray[i])) {
					// The first mismatch returns at once, and the remaining elements are not read.
					return false;
				}
			}
			// Reached only when all rghtLen slots matched, so two empty vectors compare equal.
			return true;
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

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

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();

			// A failed first validation is not retried inline. The work is redone by
			// slowApplyAsFloat, and this method returns without touching left itself.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsFloat takes a second fence while this one is still held. This
				// method's finally then releases the outer fence on return.
				slowApplyAsFloat(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Slow implementation for {@link #applyAsFloat(IVector, IVector, FloatBinaryOperator)} when
	 * the snapshot checker has failed.
	 *
	 * @param left     The left IVector
	 * @param right    The right IVector
	 * @param operator The operation, must return a float
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				// This is the retry the fast path skips. Volatile re-reads continue until
				// validateBlock accepts the block and position together.
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Slots are updated one at a time in index order, so an exception from the
				// operator leaves earlier slots already changed.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operation on a single value.
	 */
	public static void applyOperation(
			final int i,
			final FloatBinaryOperator operator,
			final BufferFloatVectorBlock rghtBlock,
			final int rghtBlockAddr,
			final float[] lftArray) {
		// The operator receives left's current float first and right's float second, and its
		// result overwrites left's slot. For (a, b) -> a * b with left 2f and right 3f, 6f is
		// stored.
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtBlock.readFloat(rghtBlockAddr + i));
	}
}
