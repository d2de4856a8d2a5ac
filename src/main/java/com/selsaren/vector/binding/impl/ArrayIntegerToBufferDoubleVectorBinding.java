/*
 * Applies element-wise arithmetic from an int array-backed vector (the right argument) into a
 * double buffer block vector (the left argument), changing only the left side. Each operation
 * casts both arguments and checks the left's index range against the right's length. It then needs
 * a block and position pair that ABlockVector.validateBlock accepts, and retries through the
 * volatile getters until it gets one. The position becomes a block offset, and int element i is
 * combined with the double stored at offset + i. applyAsDouble tries one plain read and hands off
 * to slowApplyAsDouble when that read fails; both paths use applyOperation for each element, while
 * the int, long and float operator variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} between a {@link ArrayIntegerVector} and a {@link BufferDoubleVectorBlock}.
 *
 */
public class ArrayIntegerToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right int, widened to double, to the matching left element; every int converts to
	 * double exactly, so 7 adds 7.0. Only the first size() left elements are touched. An empty
	 * right vector writes nothing, though the index check and block lookup still run.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The casts are the binding's contract: if the right is not an ArrayIntegerVector or the
		// left is not a block vector, this fails with ClassCastException before any element is
		// written.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		// The range check uses the right's length and runs before the block is read, so it covers
		// every offset the loop below writes.
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		// Block and position are used as a pair: the offset comes from the position and is applied
		// to the block, so validateBlock must accept the two together.
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			do {
				// The volatile getters are read again on each pass, which picks up values another
				// thread has published; the loop ends only when a pair validates.
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		// This is the offset of left element 0 inside the block; element i sits at this offset
		// plus i.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Adds only the positive part of each right value: Math.max(0, v) turns -3 into 0 and keeps 5.
	 * A left value of 1.0 therefore stays 1.0 or becomes 6.0.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Adds only the negative part of each right value: Math.min(0, v) keeps -3 and turns 5 into 0.
	 * A left value of 1.0 therefore becomes -2.0 or stays 1.0.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negated int. The negation happens in int arithmetic before widening,
	 * so Integer.MIN_VALUE negates to itself and is added as -2147483648.0.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/**
	 * Subtracts only the positive part: a right value of 5 adds -5, and -3 adds -0, which is int
	 * zero, so that left element is unchanged.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Subtracting the negative part raises the left: -3 gives -Math.min(0, -3) = 3 added, and 5
	 * gives 0. Integer.MIN_VALUE wraps here the same way it does in minus.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Overwrites instead of adding: the first size() left elements take the right's ints as
	 * doubles, and any later left elements keep their old values.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Answers false for every pair of arguments, including a vector compared with itself.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// Not implemented.
		return false;
	}

	/**
	 * The message is built from getClass(), so a subclass reports its own runtime name.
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

	/**
	 * Fast path: block and position are read once with the plain getters. If that pair fails
	 * validation, slowApplyAsDouble redoes the whole call, including the casts and the index
	 * check.
	 */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		final BufferDoubleVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// inconsistent block
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Each element is read, combined and written back in place, in index order from 0.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Operation on those vectors is not supported
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slow path of {@link #applyAsDouble}, waiting for a consistent block before applying the operator.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		// The slow path starts over with the casts and the index check, then waits for a validated
		// pair the same way the arithmetic methods do.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		// checks
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// get underlying
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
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
	 * The operator receives the current left double first and the right int, widened to double,
	 * second. With a subtracting operator, a left of 10.0 and a right of 4 write 6.0 back to the
	 * same offset.
	 */
	static public void applyOperation(int i, DoubleBinaryOperator operator, final int[] rghtArray, final BufferDoubleVectorBlock lftBlock,
			final int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtArray[i]));
	}
}
