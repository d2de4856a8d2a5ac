/*
 * Applies element-wise arithmetic in place to a float vector held in raw off-heap block memory,
 * taking the second operand from a long-array vector. The arithmetic and copy methods share one
 * sequence. They cast both arguments, check the left vector's range against the right vector's
 * size, and obtain a valid block and position. They turn those into a raw memory address, then
 * walk the cells with a loop unrolled by four followed by a one-cell tail. Each long element is
 * converted to float before it is combined, and the result is written back through UNSAFE. The
 * operator-based path routes its per-cell work through the static applyOperation and doRemains
 * helpers.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Left must be an IBlockVector of DirectFloatVectorBlock and right an ArrayLongVector; any other
 * pairing fails a cast with ClassCastException before memory is touched.
 */
public class ArrayLongToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element, converted to float, to the matching left cell: a cell of 1.5f and
	 * an element 2 becomes 3.5f. Longs beyond 2^24 in magnitude can round on conversion, so
	 * 16777217 is added as 16777216f.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		// The right vector's size, not its backing array's length, fixes how many cells are
		// processed. The left range is checked first because the raw UNSAFE accesses below do no
		// bounds checking of their own.
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// The fast path uses the plain getters. Only when that pair fails validation does the loop
		// re-read both values through the volatile getters and test them together, so a block is
		// never paired with a position from another read. It has no back-off or timeout and exits
		// only on a valid pair.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		// Four bytes per float cell and four cells per unrolled pass. The 16 given to getMaxUnroll
		// equals cellSize * unroll, the bytes one pass advances, and the 2 equals log2 of
		// cellSize.
		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		// lftPos is a memory address while i indexes rghtArray, so they must advance in step: 4
		// bytes of address per element.
		int i = 0;
		// The body touches four cells, so it relies on maxUnroll stopping before fewer than four
		// remain. For six elements, one pass covers indices 0 to 3 and the tail below covers 4 and
		// 5.
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtArray[i]);
			UNSAFE.putFloat(lftPos + cellSize, UNSAFE.getFloat(lftPos + cellSize) + rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize) + rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + cellSize + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize + cellSize) + rghtArray[i + 3]);

			lftPos += cellSize * unroll;
			i += unroll;
		}
		// Finishes the cells the unrolled loop left, one 4-byte cell at a time, until maxPos.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtArray[i]);

			lftPos += cellSize;
			i += 1;
		}
	}

	/**
	 * Like plus, but each element is first clamped with Math.max on longs, so elements -3 and 5
	 * add 0 and 5 and negative entries leave their cells unchanged.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + cellSize, UNSAFE.getFloat(lftPos + cellSize) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize + cellSize,
							UNSAFE.getFloat(lftPos + cellSize + cellSize + cellSize) + Math.max(0, rghtArray[i + 3]));

			lftPos += cellSize * unroll;
			i += unroll;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtArray[i]));

			lftPos += cellSize;
			i += 1;
		}
	}

	/**
	 * Adds only the non-positive part of each element: Math.min(0, x) turns 5 into 0 and keeps -3
	 * as -3.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + cellSize, UNSAFE.getFloat(lftPos + cellSize) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize + cellSize,
							UNSAFE.getFloat(lftPos + cellSize + cellSize + cellSize) + Math.min(0, rghtArray[i + 3]));

			lftPos += cellSize * unroll;
			i += unroll;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += cellSize;
			i += 1;
		}
	}

	/**
	 * Subtracts each converted element from its cell in place: a cell of 10f and an element 4
	 * becomes 6f.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {

			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtArray[i]);
			UNSAFE.putFloat(lftPos + cellSize, UNSAFE.getFloat(lftPos + cellSize) - rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize) - rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + cellSize + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize + cellSize) - rghtArray[i + 3]);

			lftPos += cellSize * unroll;
			i += unroll;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtArray[i]);

			lftPos += cellSize;
			i += 1;
		}
	}

	/**
	 * Subtracts only positive elements: Math.max(0, x) makes -3 contribute nothing, while 5 is
	 * subtracted in full.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + cellSize, UNSAFE.getFloat(lftPos + cellSize) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize + cellSize,
							UNSAFE.getFloat(lftPos + cellSize + cellSize + cellSize) - Math.max(0, rghtArray[i + 3]));

			lftPos += cellSize * unroll;
			i += unroll;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += cellSize;
			i += 1;
		}
	}

	/**
	 * Subtracts Math.min(0, x), so positive elements are skipped and a negative one raises the
	 * cell: with x = -3 the cell gains 3.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + cellSize, UNSAFE.getFloat(lftPos + cellSize) - Math.min(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize, UNSAFE.getFloat(lftPos + cellSize + cellSize) - Math.min(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + cellSize + cellSize + cellSize,
							UNSAFE.getFloat(lftPos + cellSize + cellSize + cellSize) - Math.min(0, rghtArray[i + 3]));

			lftPos += cellSize * unroll;
			i += unroll;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtArray[i]));
			lftPos += cellSize;
			i += 1;
		}
	}

	/**
	 * Overwrites the first size() cells of left with the right elements as floats; the previous
	 * cell contents are never read.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			// putFloat takes a float, so each long is widened implicitly here, with the same
			// rounding above 2^24 as in the arithmetic methods.
			UNSAFE.putFloat(lftPos, rghtArray[i]);
			UNSAFE.putFloat(lftPos + cellSize, rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + cellSize + cellSize, rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + cellSize + cellSize + cellSize, rghtArray[i + 3]);

			lftPos += cellSize * unroll;
			i += unroll;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, rghtArray[i]);

			lftPos += cellSize;
			i += 1;
		}
	}

	/**
	 * Returns false for every pair, without casting or reading either vector.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Of the operator forms, only the float one is implemented here. The int, long and double
	 * forms throw UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Stores operator(current cell, right element) into each cell. It does not spin here: if the
	 * first block and position read is invalid, it hands the whole call to slowApplyAsFloat, which
	 * repeats the range check and reads before spinning.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (! ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + cellSize);
			applyOperation(i + 2, operator, rghtArray, lftPos + cellSize + cellSize);
			applyOperation(i + 3, operator, rghtArray, lftPos + cellSize + cellSize + cellSize);

			lftPos += cellSize * unroll;
			i += unroll;
		}
		// Equal bounds mean the unrolled loop already reached the end, so the tail is skipped.
		// Otherwise doRemains continues from the current i and lftPos.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Same traversal as applyAsFloat, but it waits for a valid block and position through the
	 * volatile getters instead of falling back; applyAsFloat reaches it only after a failed first
	 * read.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (! ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		final long[] rghtArray = rght.getUnderlying();

		final long cellSize = 4;
		final long unroll = 4;

		long lftPos = getPos(lftBlock, lftPosition, 2); // memory position of the first cell of the vector in the block
		final long maxPos = getMaxPos(lftPos, rghtLen, 2); // the last position for which iteration can occur
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16); // the last position for which to do the extra loop

		int i = 0;
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + cellSize);
			applyOperation(i + 2, operator, rghtArray, lftPos + cellSize + cellSize);
			applyOperation(i + 3, operator, rghtArray, lftPos + cellSize + cellSize + cellSize);

			lftPos += cellSize * unroll;
			i += unroll;
		}
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Reads the float at raw address lftPos, combines it with rghtArray[i] through operator and
	 * writes the result to the same address. The caller must pass an address inside a validated
	 * block and an index within the array, since neither is checked here.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, long[] rghtArray, long lftPos) {
		UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), rghtArray[i]));
	}

	/**
	 * Moves the address by a fixed 4 bytes (one float) and the index by one per step until maxPos.
	 * Both are passed by value, so the caller's lftPos and i stay unchanged.
	 */
	public static void doRemains(int i, FloatBinaryOperator operator, long[] rghtArray, long lftPos, final long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtArray, lftPos);

			lftPos += 4;
			i += 1;
		}
	}
}
