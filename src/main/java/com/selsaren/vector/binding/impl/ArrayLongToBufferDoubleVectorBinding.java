/*
 * Applies element-wise operations from a long-array vector onto a double vector held in a buffer
 * block, writing every result into the left vector. Each method casts the arguments and
 * range-checks the left vector against the right vector's size. It then reads the left vector's
 * block and position; if ABlockVector.validateBlock rejects that pair, it re-reads both through
 * the volatile getters until the pair is accepted. The accepted position becomes an int offset
 * inside the block, and element i is addressed at that offset plus i, with long values widened to
 * double on the way in. applyAsDouble is the only apply variant handled, and it hands off to
 * slowApplyAsDouble when the first read fails validation.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayLongToBufferDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		// The generic argument is not checked at runtime; only the cast to IBlockVector is, and a
		// block of another type fails when getBlock's result is assigned to a
		// BufferDoubleVectorBlock.
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		// The right vector's size sets the loop length, so the left vector is checked for that
		// range first.
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The block and position are validated as a pair. If the first plain read is rejected, the
		// loop below busy-waits with no sleep or timeout, re-reading both on each pass until
		// validateBlock accepts them.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		// getBlockPosition converts the long position into the int offset of this vector's first
		// element inside the block.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// The long right value widens to double here, and above 2^53 this conversion can
			// round; for example, 2^53 + 1 becomes 2^53.
			lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Negative right entries contribute 0: right -3 leaves the element unchanged, and
			// right 5 adds 5.0.
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Only negative right entries are added: right 4 leaves the element unchanged, and
			// right -4 adds -4.0.
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Subtraction is done by adding the negated long, so the same addDouble call serves
			// both plus and minus.
			lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Subtracts only positive entries: right 3 adds -3.0, and right -3 adds 0.
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Negating min(0, r) turns negative entries into additions: right -4 adds 4.0, and
			// right 4 adds 0.
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Not implemented
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// Unlike the other methods, a failed first validation does not loop here. Instead the
		// whole call is redone by slowApplyAsDouble, which repeats the cast, range check and reads
		// before waiting.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Each element is read, combined with the right value and written back through the
			// static helper.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Waiting path for applyAsDouble, with the same steps as the fast path. It spins on the
	 * volatile getters until the block and position validate, then applies the operator over the
	 * same range.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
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

	public static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final long[] rghtArray,
			final BufferDoubleVectorBlock lftBlock,
			final int lftBlockAddr) {
		// Reads the current double at offset lftBlockAddr + i and passes it as the operator's
		// first argument, with the right long widened to double as the second. The result is
		// written to that same offset; for example, (a, b) -> a - b with 7.5 and 2 writes 5.5.
		lftBlock.writeDouble(
				lftBlockAddr + i,
				operator.applyAsDouble(
						lftBlock.readDouble(lftBlockAddr + i),
						rghtArray[i]));
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

			// Wait until this block is valid.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Overwrites each left element with the right long widened to double.
			lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}
}
