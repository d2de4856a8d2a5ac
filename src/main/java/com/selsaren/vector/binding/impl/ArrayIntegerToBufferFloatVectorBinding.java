/*
 * Applies element-wise arithmetic from an int array-backed vector (the right argument) into a
 * float buffer block vector (the left argument), changing only the left side. Each operation casts
 * both arguments and checks the left's index range against the right's length. It then spins on
 * the volatile block and position getters until ABlockVector.validateBlock accepts the pair, and
 * converts the position into a block offset. Int element i updates the float at offset + i.
 * applyAsFloat makes one plain read, falls back to slowApplyAsFloat when that read fails, and uses
 * applyOperation per element; the int, long and double operator variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} between a {@link ArrayIntegerVector} and a {@link BufferFloatVectorBlock}.
 *
 */
public class ArrayIntegerToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Widening an int to float rounds once the magnitude passes 2^24: 16777217 is added as
	 * 16777216.0f, while small values such as 7 convert exactly. Left elements beyond the right's
	 * size() are left alone.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// If the right is not an ArrayIntegerVector or the left is not a block vector, the cast
		// throws ClassCastException before any element changes.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		// The range check starts at 0, spans the right's length and precedes every write the loop
		// makes.
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		// The offset derived from this position is applied to this block, so the pair is only used
		// after validateBlock accepts both together.
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				// Each pass re-reads both values through the volatile getters, and the loop keeps
				// going until the pair validates.
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		// This is where left element 0 sits in the block; element i is at this offset plus i.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Only positive right values count: 5 adds 5.0f, and -3 becomes Math.max(0, -3) = 0, which
	 * adds nothing.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Only negative right values count: -3 adds -3.0f, and 5 becomes Math.min(0, 5) = 0.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * The int is negated before it is widened to float, so Integer.MIN_VALUE stays -2147483648 and
	 * is added as about -2.1474836E9f.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/**
	 * Takes away the positive part: 5 adds -5.0f, and -3 adds -0, which is int zero.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Takes away the negative part, which increases the left: -3 adds 3.0f and 5 adds 0.
	 * Integer.MIN_VALUE wraps as it does in minus.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Stores the converted ints instead of adding them, so float rounding applies to the stored
	 * value itself: 16777217 is stored as 16777216.0f.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Returns false for any pair, whatever the contents of the two vectors.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// Not implemented.
		return false;
	}

	/**
	 * Each unsupported variant builds its message from getClass(), so subclasses show their own
	 * class name.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Operation on those vectors is not supported
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		// Operation on those vectors is not supported
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		// Operation on those vectors is not supported
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Validation is tried once on plain reads. If it fails, the fast path hands the original
	 * arguments to slowApplyAsFloat, which redoes the casts and the index check.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		final BufferFloatVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// The loop combines each element in place, in index order from 0 up to the right's
			// length.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Slow path of {@link #applyAsFloat}, waiting for a consistent block before applying the operator.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		// The slow path repeats every step of the fast path, but it retries through the volatile
		// getters until the block and position pair validates.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * The operator receives the current left float first and the right int second, and its result
	 * is written back to the same offset. With a subtracting operator, a left of 10.0f and a right
	 * of 4 give 6.0f.
	 */
	static public void applyOperation(int i, FloatBinaryOperator operator, final int[] rghtArray, final BufferFloatVectorBlock lftBlock,
			final int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtArray[i]));
	}

}
