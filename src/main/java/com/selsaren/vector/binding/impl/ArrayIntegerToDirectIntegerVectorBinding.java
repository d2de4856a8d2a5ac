/*
 * Applies element-wise integer arithmetic, copying, comparison and caller-supplied int operators.
 * Results are written into the off-heap memory of a block-backed left vector, and the operands
 * come from the int array of a right vector. Each arithmetic, copy, apply and equals method casts
 * both vectors, checks the index range on the left, gets a block and position pair that passes
 * ABlockVector.validateBlock, and turns it into a raw address with getPos using a shift of 2 for
 * 4-byte ints. It then walks that address alongside an array index, and the size of the right
 * vector sets how many elements are touched. The long, double and float apply variants throw
 * instead.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between an {@link IBlockVector} of {@link DirectIntegerVectorBlock} on the left and an
 * {@link ArrayIntegerVector} on the right.
 */
public class ArrayIntegerToDirectIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index in place, so left[k] becomes
	 * left[k] + right[k] for every k below right's size. Sums wrap on int overflow as Java int
	 * arithmetic does, and left elements beyond right's size stay unchanged.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// Throws ClassCastException when right is not an ArrayIntegerVector, because this binding
		// only serves that pairing.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		// The range starting at 0 with right's length is checked on left before any raw write,
		// since the UNSAFE address-based stores below do no bounds checks of their own.
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// The plain getters are tried first. Only when that block and position pair fails
		// validation are both reread through the volatile getters, looping until a pair passes, so
		// the address below is derived from a validated pair.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		// Turns the validated block and position into the absolute address of left's first
		// element. The shift of 2 matches 4-byte ints, so the element at array index i is updated
		// at lftPos + 4 * i.
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		// maxPos marks the end of the rghtLen ints, and maxUnroll bounds the four-at-a-time loop,
		// whose 16-byte step covers four ints per pass.
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		// Each pass updates four consecutive ints at offsets 0, 4, 8 and 12 and advances the array
		// index by 4, keeping it in step with the address.
		while (lftPos < maxUnroll) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + rghtArray[i]);
			UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) + rghtArray[i + 1]);
			UNSAFE.putInt(lftPos + 2L * 4L, UNSAFE.getInt(lftPos + 2L * 4L) + rghtArray[i + 2]);
			UNSAFE.putInt(lftPos + 3L * 4L, UNSAFE.getInt(lftPos + 3L * 4L) + rghtArray[i + 3]);
			lftPos += 16L;
			i += 4;
		}

		// Finishes the elements left over after the unrolled loop one int at a time. lftPos and i
		// carry over from that loop, so no element is visited twice.
		while (lftPos < maxPos) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + rghtArray[i]);
			lftPos += 4L;
			i++;
		}
	}

	/**
	 * Adds only the positive parts of right, because Math.max(0, r) turns negatives into 0. With
	 * left 10 and right -5 the result stays 10, while right 3 gives 13.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putInt(lftPos + 2L * 4L, UNSAFE.getInt(lftPos + 2L * 4L) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putInt(lftPos + 3L * 4L, UNSAFE.getInt(lftPos + 3L * 4L) + Math.max(0, rghtArray[i + 3]));
			lftPos += 16L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, rghtArray[i]));
			lftPos += 4L;
			i++;
		}
	}

	/**
	 * Adds only the negative parts of right, because Math.min(0, r) turns positives into 0. Left
	 * 10 with right -5 becomes 5, while right 3 leaves 10 as is.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putInt(lftPos + 2L * 4L, UNSAFE.getInt(lftPos + 2L * 4L) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putInt(lftPos + 3L * 4L, UNSAFE.getInt(lftPos + 3L * 4L) + Math.min(0, rghtArray[i + 3]));
			lftPos += 16L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += 4L;
			i++;
		}
	}

	/**
	 * Subtracts each right element from the left element at the same index in place, wrapping on
	 * int overflow. Left elements past right's size stay unchanged.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - rghtArray[i]);
			UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) - rghtArray[i + 1]);
			UNSAFE.putInt(lftPos + 2L * 4L, UNSAFE.getInt(lftPos + 2L * 4L) - rghtArray[i + 2]);
			UNSAFE.putInt(lftPos + 3L * 4L, UNSAFE.getInt(lftPos + 3L * 4L) - rghtArray[i + 3]);
			lftPos += 16L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - rghtArray[i]);
			lftPos += 4L;
			i++;
		}
	}

	/**
	 * Subtracts only positive right values. Left 10 with right 4 gives 6, while right -4 gives
	 * max(0, -4) = 0 and leaves 10.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putInt(lftPos + 2L * 4L, UNSAFE.getInt(lftPos + 2L * 4L) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putInt(lftPos + 3L * 4L, UNSAFE.getInt(lftPos + 3L * 4L) - Math.max(0, rghtArray[i + 3]));
			lftPos += 16L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += 4L;
			i++;
		}
	}

	/**
	 * Subtracts only negative right values, which raises left: left 10 with right -4 becomes 10 -
	 * (-4) = 14, while right 4 leaves 10. For Integer.MIN_VALUE the subtraction wraps, as int
	 * arithmetic does.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) - Math.min(0, rghtArray[i + 1]));
			UNSAFE.putInt(lftPos + 2L * 4L, UNSAFE.getInt(lftPos + 2L * 4L) - Math.min(0, rghtArray[i + 2]));
			UNSAFE.putInt(lftPos + 3L * 4L, UNSAFE.getInt(lftPos + 3L * 4L) - Math.min(0, rghtArray[i + 3]));
			lftPos += 16L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, rghtArray[i]));
			lftPos += 4L;
			i++;
		}
	}

	/**
	 * Overwrites the first rghtLen ints of left with right's values without reading the old ones.
	 * Left elements past that count keep their contents.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putInt(lftPos, rghtArray[i]);
			UNSAFE.putInt(lftPos + 4L, rghtArray[i + 1]);
			UNSAFE.putInt(lftPos + 2L * 4L, rghtArray[i + 2]);
			UNSAFE.putInt(lftPos + 3L * 4L, rghtArray[i + 3]);
			lftPos += 16L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putInt(lftPos, rghtArray[i]);
			lftPos += 4L;
			i++;
		}
	}

	/**
	 * Compares element by element and returns at the first mismatch. Unlike the other methods, it
	 * requires equal sizes rather than just enough room on left.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		// The size check runs before any cast or memory read, so vectors of different lengths
		// return false even when right is not an ArrayIntegerVector.
		if (right.size() != left.size()) {
			return false;
		}

		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		// The end address is computed directly as rghtLen ints past the start, with no unrolling.
		// For example, 3 elements starting at address P end at P + 12, so the loop reads P, P + 4
		// and P + 8.
		final long maxUnroll = lftPos + ((long) rghtLen << 2);

		int i = 0;
		while (lftPos < maxUnroll) {
			// Compares the right value with the int stored at the current left address, and the
			// first difference ends the scan with false.
			if (rghtArray[i] != UNSAFE.getInt(lftPos)) {
				return false;
			}
			lftPos += 4L;
			i++;
		}
		// Reached only when every one of the rghtLen pairs matched, which includes the case where
		// both vectors are empty.
		return true;
	}

	/**
	 * Applies a caller-supplied operator to each pair and stores the result in left. The left
	 * value is the operator's first argument and the right value the second, so (a, b) -> a - b
	 * computes left minus right.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		// Unlike the other methods, a failed validation is not retried here. The work is handed to
		// slowApplyAsInt, which repeats the cast, the index check and the reads from the start,
		// and this call returns so nothing is applied twice.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Switch to the slow path
			slowApplyAsInt(left, right, operator);
			return;
		}
		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			// Each pass sends four consecutive elements through applyOperation, each a separate
			// read, operator call and write, so the operator runs once per element in index order.
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 4L);
			applyOperation(i + 2, operator, rghtArray, lftPos + 2 * 4L);
			applyOperation(i + 3, operator, rghtArray, lftPos + 3 * 4L);
			lftPos += 16L;
			i += 4;
		}
		// Elements remaining up to maxPos after the unrolled loop go through doRemains. When both
		// limits are equal nothing is left, and the call is skipped.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * This binding supports only int operators. The long, double and float variants always throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * This method is called in case the block of the destination {@link IBlockVector} could not be validated in
	 * {@link #applyAsInt(IVector, IVector, IntBinaryOperator)}. It retries until a valid block is read and then
	 * performs the same operation.
	 *
	 * @param left
	 *            The {@link IVector} in which the results are going to be accumulated.
	 * @param right
	 *            The {@link IVector} to retrieve the data to apply to the <em>left</em> {@link IVector}.
	 * @param operator
	 *            The {@link IntBinaryOperator} to apply for each element of both {@link IVector}s.
	 *
	 * @see #applyAsInt(IVector, IVector, IntBinaryOperator)
	 */
	protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Here the retry loop of the other methods is used: volatile rereads repeat until
		// validateBlock accepts the pair. After that, the loop matches applyAsInt's fast path.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Enter into the retry loop
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

		int i = 0;
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 4L);
			applyOperation(i + 2, operator, rghtArray, lftPos + 2 * 4L);
			applyOperation(i + 3, operator, rghtArray, lftPos + 3 * 4L);
			lftPos += 16L;
			i += 4;
		}
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Reads the int at lftPos, passes it with rghtArray[i] to the operator and stores the result
	 * back at the same address. The caller must supply an address that lines up with index i.
	 */
	public static void applyOperation(final int i, final IntBinaryOperator operator, final int[] rghtArray, final long lftPos) {
		UNSAFE.putInt(lftPos, operator.applyAsInt(UNSAFE.getInt(lftPos), rghtArray[i]));
	}

	/**
	 * Walks from lftPos to maxPos in 4-byte steps, with i rising by one each time, and does
	 * nothing when lftPos is already at or past maxPos. Both parameters are local copies, so the
	 * caller's variables are not advanced.
	 */
	public static void doRemains(int i, final IntBinaryOperator operator, final int[] rghtArray, long lftPos, final long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtArray, lftPos);
			lftPos += 4L;
			i++;
		}
	}
}
