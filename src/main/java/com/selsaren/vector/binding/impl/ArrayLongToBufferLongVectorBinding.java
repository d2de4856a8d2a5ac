/*
 * Adds, subtracts, copies, compares or combines the long elements of an array-backed vector with
 * the long slots of a buffer block that holds the left vector, writing results in place. Each
 * method casts its arguments, range-checks the left vector against the right vector's length,
 * obtains a block and position pair accepted by ABlockVector.validateBlock, converts the position
 * to an in-block offset and walks the right array from index 0. The long operator form and equals
 * are supported here, while the int, double and float operator forms throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class binding {@link ArrayLongVector} to {@link BufferLongVectorBlock}.
 *
 */
public class ArrayLongToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds element-wise into the left block: with a left offset of 4 and right values {1, 2},
	 * offsets 4 and 5 grow by 1 and 2.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		// Runs before any block access, so a length it rejects leaves the block untouched.
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// If the pair read through the plain getters fails validation, both are re-read through
		// the volatile getters in a loop with no sleep or timeout until a validated pair appears;
		// the writes below use only that pair.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Try waiting for the block to be validated
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();

		// The in-block int offset for element 0 of the left vector, derived from the validated
		// long position.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Math.max(0, v) keeps only positive contributions: a right value of -5 adds 0, and 7 adds 7.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Math.min(0, v) keeps only negative contributions: a right value of 7 adds 0, and -5 adds -5.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negation; Java long negation wraps, so a right value of
	 * Long.MIN_VALUE adds Long.MIN_VALUE.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addLong(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/**
	 * A right value of 7 adds -7, and a right value of -5 adds 0.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * A right value of -5 adds 5, and a right value of 7 adds 0; negating Long.MIN_VALUE wraps to
	 * itself here as well.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Overwrites each left slot within the right vector's length with the right element; slots
	 * past that length are not written.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.writeLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Compares the right array element by element with the left block's long slots and returns at
	 * the first mismatch.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Sizes are compared before the casts, so vectors of different lengths return false
		// without reaching a ClassCastException; two empty vectors skip the loop and compare
		// equal.
		if (right.size() != left.size()) {
			return false;
		}
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			// Uses the same offset mapping as the writes, so right index i is compared with block
			// offset lftBlockAddr + i.
			if (rghtArray[i] != lftBlock.readLong(lftBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For this pairing the int, double and float operator forms always throw; only applyAsLong
	 * combines elements.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: reads the block and position once without volatile access; when that pair
	 * validates, the operator runs at once, otherwise the whole call moves to slowApplyAsLong,
	 * which repeats the casts, the range check and the spin-until-valid wait.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final BufferLongVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Fallback slow case
			slowApplyAsLong(left, right, operator);
		} else {

			final long[] rghtArray = rght.getUnderlying();

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
			}
		}
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Called from applyAsLong when the first pair failed validation; it re-reads the pair rather
	 * than reusing the rejected one, then applies the operator over the same offsets.
	 */
	protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
	 * Reads the left slot, calls the operator with the left value first and the right element
	 * second, and writes the result back to the same slot; a subtract operator with a left value
	 * of 10 and a right value of 3 stores 7.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, long[] rghtArray, BufferLongVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtArray[i]));
	}

}
