/*
 * Combines a block-backed float vector (right) into an ArrayDoubleVector (left) element by
 * element, writing each result straight into left's backing double array. The six arithmetic
 * methods, copyFrom and slowApplyAsDouble all run the same sequence. They acquire a fence, cast
 * both operands and check left against right's length. They then obtain a block and position pair
 * that ABlockVector.validateBlock accepts and loop over right's length, reading floats from the
 * block at the derived offset. applyAsDouble tries the plain pair once and hands off to
 * slowApplyAsDouble if it fails, instead of retrying inline.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class responsible for managing operations between a
 * {@link BufferFloatVectorBlock} IVector and a {@link ArrayDoubleVector} IVector.
 *
 */
public class BufferFloatToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right float, widened to double, into the matching left slot. Slots of left at or
	 * past right's size keep their values, and an empty right changes nothing.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence may be null. The finally block releases it only when it is non-null, and also
		// when the casts, the index check or the loop throw.
		Object fence = acquireFence();
		try {
			// A right that is not an IBlockVector, or a left that is not an ArrayDoubleVector,
			// throws ClassCastException here before anything is written. The block type argument
			// is not checked at runtime because of erasure.
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			// Checks left with right's length before any write, covering exactly the index range 0
			// to rghtLen minus one that the loop below touches.
			lft.checkIndex(0, rghtLen);

			// The plain getters are read first. The volatile getters are only used when this pair
			// fails validation.
			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();

			// validateBlock must accept block and position together. On failure both are re-read
			// through the volatile getters and rechecked, with no retry limit, until the pair
			// passes.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Converts the position into a block-local start. Element i of right is read at
			// rghtBlockAddr + i, so a start of 10 with size 3 reads 10, 11 and 12.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			// Writes go directly into this array rather than through an element setter.
			final double[] lftArray = lft.getUnderlying();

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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final double[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Negative right values are clamped to zero, so only positives are added. Right
				// [-2, 3] onto left [1, 1] gives [1, 4], and a NaN read passes through Math.max
				// and turns the slot into NaN.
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Math.min keeps only the negative parts, so right [-2, 3] onto left [1, 1] gives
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracts each widened right value from the matching left slot. For example,
				// right [2, 3] from left [5, 5] gives [3, 2].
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Subtracting max(0, x) removes only positive parts, so right [-2, 3] from left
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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
			final double[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, x) subtracts the negatives, which raises left. Right [-2, 3]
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites the first rghtLen slots. Float-to-double widening is exact, so 0.1f
				// is stored as that float's exact double value, not as the double nearest 0.1.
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
		return false;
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
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();

			// Unlike the other methods, a failed first validation is not retried here. Control
			// passes to slowApplyAsDouble and this method returns, and its finally still releases
			// the fence it took.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsDouble acquires its own fence while this one is still held. It redoes
				// the casts, the length check and the block read from scratch.
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final double[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Each slot is updated in order, so a later call of the operator sees earlier
				// slots already replaced only if the operator itself reads left.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Slow implementation for {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator)}
	 * when the snapshot checker has failed.
	 *
	 * @param left     The left IVector
	 * @param right    The right IVector
	 * @param operator The operation, must return a double
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();

			long rghtPosition = rght.getPosition();

			// This is the retry loop the fast path skips. The plain pair is read again, and
			// volatile re-reads then continue until validateBlock accepts.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				while (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final double[] lftArray = lft.getUnderlying();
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
	 * Applies the operation on a single value.
	 */
	public static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final BufferFloatVectorBlock rghtBlock,
			final int rghtBlockAddr,
			final double[] lftArray) {
		// The operator receives left's current double first and right's widened float second, and
		// its result replaces left's slot. For (a, b) -> a - b with left 5.0 and right 2.0f, 3.0
		// is stored. An exception from the operator propagates after earlier slots have already
		// been updated.
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readFloat(rghtBlockAddr + i));
	}
}
