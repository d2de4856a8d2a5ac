/*
 * Performs element-wise addition, subtraction, copying, comparison and operator application
 * between a left vector and a right vector. The left vector keeps its longs in a
 * DirectLongVectorBlock, which is read and written through UNSAFE at raw addresses, and the right
 * vector is an ArrayLongVector backed by a plain long[]. Every mutating method writes its result
 * in place into the left vector, and the right vector's size sets how many elements are processed.
 * Each method checks the left index range, obtains a block and position pair that
 * ABlockVector.validateBlock accepts, turns it into a start address with getPos, and walks memory
 * in 8-byte steps: four longs per unrolled pass, then one at a time for the rest. Of the operator
 * variants, only the long one is implemented; the int, double and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * This class describes optimized operations between a {@link ArrayLongVector} and a {@link DirectLongVectorBlock}
 *
 */
public class ArrayLongToDirectLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element in place, for every index below the
	 * right size. Long addition wraps silently on overflow, so Long.MAX_VALUE plus 1 becomes
	 * Long.MIN_VALUE without an error.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The right cast throws ClassCastException for any other vector type, while the generic
		// cast on left is unchecked, so only its IBlockVector type is verified at runtime.
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
		final int rghtLen = rght.size();
		// The range check runs before any raw memory access, because the UNSAFE reads and writes
		// below do no bounds checking of their own.
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// A plain read of block and position may fail validateBlock; in that case both are reread
		// through the volatile getters, repeating until a pair is accepted, so the address
		// arithmetic below starts from a validated pair.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		// Shift 3 matches the 8-byte width of a long; the loops below step the address by 8 per
		// element and by 32 per unrolled pass.
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
		int i = 0;
		// Each pass handles four consecutive longs: i indexes the right array and lftPos addresses
		// the matching left long, and both advance together, 4 indexes per 32 bytes; after two
		// passes i is 8 and lftPos is the start address plus 64.
		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + rghtArray[i]);
			UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) + rghtArray[i + 1]);
			UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) + rghtArray[i + 2]);
			UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) + rghtArray[i + 3]);
			lftPos += 32L;
			i += 4;
		}
		// The tail loop continues from the same i and lftPos, one long per 8-byte step, finishing
		// whatever the unrolled loop stopped short of.
		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + rghtArray[i]);
			lftPos += 8;
			i += 1;
		}
	}

	/**
	 * Adds only the positive part of each right element, because Math.max(0, x) turns negatives
	 * into 0; right values [5, -3] add 5 and 0 to the first two left elements.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) + Math.max(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
		}
	}

	/**
	 * Adds only the negative part, because Math.min(0, x) turns positives into 0; right values [5,
	 * -3] add 0 and -3, so a left value can only stay the same or shrink.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) + Math.min(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
		}
	}

	/**
	 * Subtracts each right element from the matching left element in place; long subtraction wraps
	 * on overflow just as addition does.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - rghtArray[i]);
			UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) - rghtArray[i + 1]);
			UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) - rghtArray[i + 2]);
			UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) - rghtArray[i + 3]);
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - rghtArray[i]);
			lftPos += 8;
			i += 1;
		}
	}

	/**
	 * Subtracts max(0, x), so negative right values are ignored; right values [5, -3] subtract 5
	 * from the first left element and leave the second unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) - Math.max(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
		}
	}

	/**
	 * Subtracts min(0, x), which is never above zero, so left values can only grow; right values
	 * [5, -3] subtract 0 and -3, adding 3 to the second left element.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) - Math.min(0, rghtArray[i + 1]));
			UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) - Math.min(0, rghtArray[i + 2]));
			UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) - Math.min(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
		}
	}

	/**
	 * Overwrites left elements with right elements, using the same traversal as plus but writing
	 * without first reading the left value.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, rghtArray[i]);
			UNSAFE.putLong(lftPos + 8L, rghtArray[i + 1]);
			UNSAFE.putLong(lftPos + 16L, rghtArray[i + 2]);
			UNSAFE.putLong(lftPos + 24L, rghtArray[i + 3]);
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, rghtArray[i]);
			lftPos += 8L;
			i += 1;
		}
	}

	/**
	 * Returns false on a size mismatch before touching memory, and otherwise at the first
	 * differing long. Two empty vectors compare equal because the loop body never runs.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		if (right.size() != left.size()) {
			return false;
		}
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		// The end address is the start plus size times 8; the (long) cast before shifting keeps
		// the multiplication in 64 bits. This loop is not unrolled and stops at the first
		// mismatch.
		final long maxUnroll = lftPos + ((long) rghtLen << 3);
		int i = 0;
		while (lftPos < maxUnroll) {
			if (rghtArray[i] != UNSAFE.getLong(lftPos)) {
				return false;
			}
			lftPos += 8;
			i += 1;
		}
		return true;
	}

	/**
	 * Int arithmetic is not offered for this pair of vectors, so the call always throws
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each left element with operator.applyAsLong(leftValue, rightValue), with the left
	 * value as the first argument. Unlike the other methods, a block and position pair that fails
	 * validation is not retried here; the whole call is handed to slowApplyAsLong, which redoes
	 * the setup with the volatile retry loop.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsLong(left, right, operator);
			return;
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
		int i = 0;
		while (lftPos < maxUnroll) {
			// Each call reads, combines and writes back one left long, so a non-commutative
			// operator such as subtraction yields left minus right.
			applyOperation(i, operator, rghtArray, lftPos);

			applyOperation(i + 1, operator, rghtArray, lftPos + 8L);

			applyOperation(i + 2, operator, rghtArray, lftPos + 16L);

			applyOperation(i + 3, operator, rghtArray, lftPos + 24L);
			lftPos += 32L;
			i += 4;
		}

		// The tail is passed to doRemains only when maxPos differs from maxUnroll; when they are
		// equal, the unrolled loop already stopped at the bound the tail would use, so nothing
		// remains.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Double operators are rejected the same way as int ones.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the operator element by element as applyAsLong does, but loops on the volatile
	 * getters until validateBlock accepts the block and position. This is the path taken after a
	 * plain read fails validation; being protected, a subclass can replace it.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final long[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
		int i = 0;
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);

			applyOperation(i + 1, operator, rghtArray, lftPos + 8L);

			applyOperation(i + 2, operator, rghtArray, lftPos + 16L);

			applyOperation(i + 3, operator, rghtArray, lftPos + 24L);
			lftPos += 32L;
			i += 4;
		}

		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Reads the left long at lftPos, combines it with rghtArray[i] through the operator, and
	 * writes the result back to the same address. lftPos must address a long inside the left block
	 * and i must be a valid array index, because neither is checked here.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, long[] rghtArray, long lftPos) {
		UNSAFE.putLong(lftPos, operator.applyAsLong(UNSAFE.getLong(lftPos), rghtArray[i]));
	}

	/**
	 * Applies the remaining values from the right array on the left vector, for the remaining below
	 * what unrolling managed to process.
	 *
	 * @param index The index in the long array of current right value
	 * @param operator The operator for aggregation
	 * @param rghtArray the array with the right values to aggregate
	 * @param lftPos the address of the current left value being aggregated currently
	 * @param maxPos The max left address that shall be processed for this aggregate block
	 */
	public static void doRemains(int index, LongBinaryOperator operator, long[] rghtArray, long lftPos, long maxPos) {
		// index and lftPos advance together, one array slot per 8 bytes; a call starting at index
		// 8 with the start address plus 64 next handles index 9 at the start address plus 72,
		// until lftPos reaches maxPos.
		while (lftPos < maxPos) {
			applyOperation(index, operator, rghtArray, lftPos);

			lftPos += 8L;
			index++;
		}
	}
}
