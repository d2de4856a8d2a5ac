/*
 * Adds, subtracts, copies or combines the long elements of an array-backed vector into the float
 * slots of a buffer block that holds the left vector, writing results in place. Each element
 * operation follows the same path: cast both arguments, range-check the left vector against the
 * right vector's length, obtain a block and position pair that ABlockVector.validateBlock accepts,
 * convert the position to an in-block offset and walk the right array from index 0. The int, long
 * and double operator forms throw UnsupportedOperationException, so only the float operator form
 * combines elements through a caller-supplied function.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class binding {@link ArrayLongVector} to {@link BufferFloatVectorBlock}.
 *
 */
public class ArrayLongToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the float at the same index of the left block; right index i maps
	 * to block offset lftBlockAddr + i, so a right vector of length 3 with a left offset of 10
	 * touches offsets 10, 11 and 12.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The casts throw ClassCastException when the arguments are not the expected array and
		// block vector kinds, and they run before anything is written.
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		// The range check over the right vector's length runs before the block is read, so
		// whatever it rejects leaves the block untouched.
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The first block and position come from plain getters; if that pair fails validation, the
		// loop re-reads both through the volatile getters and spins, with no sleep or timeout,
		// until it sees a validated pair, and only that pair is used for the writes.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		// Narrows the validated long position to the int offset inside the block where element 0
		// of the left vector lives.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Adds only the positive part of each right element: Math.max(0, v) turns -5 into 0 and keeps
	 * 7 as 7, so negative entries leave the block unchanged.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Adds only the negative part: Math.min(0, v) turns 7 into 0 and keeps -5, so positive entries
	 * leave the block unchanged.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negated element; the negation happens in long arithmetic before the
	 * value reaches addFloat, so Long.MIN_VALUE negates to itself.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/**
	 * Subtracts only positive parts: a right value of 7 adds -7, and a right value of -5 adds 0.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Subtracts only negative parts: -Math.min(0, v) turns -5 into +5 added to the block and turns
	 * 7 into 0.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Overwrites rather than accumulates: each left slot within the right vector's length receives
	 * the right element, and left slots beyond that length keep their values.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// TODO Implement
		return false;
	}

	/**
	 * For this pairing the int, long and double operator forms always throw; only applyAsFloat
	 * combines elements.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: reads the block and position once without volatile access and, if they validate,
	 * applies the operator at once; otherwise it hands the whole call to slowApplyAsFloat, which
	 * repeats the casts and range check and waits for a valid pair.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final BufferFloatVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Fallback slow case
			slowApplyAsFloat(left, right, operator);
		} else {

			final long[] rghtArray = rght.getUnderlying();

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
			}
		}
	}

	/**
	 * Same traversal as the fast path, but the block and position come from the spin-until-valid
	 * loop used by the arithmetic methods, so the rejected pair from applyAsFloat is never reused.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Replaces the left value at offset lftBlockAddr + i with operator(left, right), passing the
	 * left value first; with a multiply operator, a left value of 3 and a right value of 4, the
	 * slot becomes 12.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, long[] rghtArray, BufferFloatVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtArray[i]));
	}

}
