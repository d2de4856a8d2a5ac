/*
 * Adds, subtracts, copies or combines the elements of a heap long-array vector into a left vector
 * backed by off-heap double memory, writing each result in place through raw addresses. Each
 * operation casts both operands and checks the left vector against the right vector's length. It
 * then gets a block and position that pass validateBlock and turns them into a start address and
 * end bounds. Finally it walks the right array with a four-wide unrolled loop and a one-element
 * tail. The positive and negative variants clamp each right value at zero first. Generic double
 * operators go through applyOperation and doRemains, while int, long and float operators throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The left operand is always the one modified and the right one is only read. A right operand that
 * is not an ArrayLongVector, or a left operand that is not an IBlockVector, throws
 * ClassCastException at the casts in each method.
 */
public class ArrayLongToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right long to the matching left double in place. The long is widened to double
	 * before the sum, so magnitudes beyond 2^53 may be rounded.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		// The generic parameter is not checked at run time; the cast only tests the IBlockVector
		// type.
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		// The check uses the right length, not the left size, because that count decides how many
		// doubles the loops below write through raw addresses.
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// If the plainly read block and position fail validation, both are reread through the
		// volatile getters and the loop spins until a pair passes. Both are reread on each pass,
		// so the pair that passed is the pair used for addressing.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		long[] rghtArray = rght.getUnderlying();

		// getPos turns the validated block and position into the address of element 0. The shift
		// of 3 matches the 8-byte stride the loops advance by, and 8 * 4 is the byte length of one
		// unrolled group.
		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		// Each unrolled pass writes four doubles at offsets 0, 8, 16 and 24. For ten right
		// elements, two passes would cover indexes 0 to 7, and the tail loop finishes 8 and 9
		// before stopping at maxPos.
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		// i counts right-array elements while lftPos counts bytes, so i += 4 goes with 32 bytes
		// and i++ goes with 8.
		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
			UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + rghtArray[i + 3]);

			lftPos += 8 * 4;
			i += 4;
		}

		// The tail loop takes whatever the unrolled bound left over, one element per pass, until
		// the address reaches maxPos.
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
			lftPos += 8;
			i++;
		}
	}

	/**
	 * Math.max(0, value) keeps positive longs and turns negatives into 0. For right values {5,
	 * -3}, the left elements gain 5 and 0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		long[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.max(0, rghtArray[i + 3]));

			lftPos += 8 * 4;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
			lftPos += 8;
			i++;
		}
	}

	/**
	 * Math.min(0, value) keeps only negatives. For right values {5, -3}, the left elements gain 0
	 * and -3.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		long[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.min(0, rghtArray[i + 3]));

			lftPos += 8 * 4;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += 8;
			i++;
		}
	}

	/**
	 * Follows the same walk as plus but subtracts. For a left value of 2.5 and a right value of 4,
	 * the stored result is -1.5.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		long[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
			UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - rghtArray[i + 3]);

			lftPos += 8 * 4;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
			lftPos += 8;
			i++;
		}
	}

	/**
	 * Only positive right values are subtracted. For right values {5, -3}, the left elements lose
	 * 5 and 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		long[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.max(0, rghtArray[i + 3]));

			lftPos += 8 * 4;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += 8;
			i++;
		}
	}

	/**
	 * Math.min selects the negative right values, and subtracting them raises the left. A right
	 * value of -3 turns 1.0 into 4.0, while a right value of 5 leaves the left unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		long[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.min(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.min(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.min(0, rghtArray[i + 3]));

			lftPos += 8 * 4;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
			lftPos += 8;
			i++;
		}
	}

	/**
	 * Overwrites the first rghtLen left doubles with the right longs widened to double. Left
	 * elements past that count keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		long[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, rghtArray[i]);
			UNSAFE.putDouble(lftPos + 8, rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 16, rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 24, rghtArray[i + 3]);

			lftPos += 8 * 4;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, rghtArray[i]);
			lftPos += 8;
			i++;
		}
	}

	/**
	 * Returns false for every pair without reading either vector.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	// not specialized
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	// not specialized
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * The operator receives the current left double and the right long widened to double, and its
	 * result replaces the left element. Unlike the other operations, a failed first validation
	 * does not spin here but hands the whole call to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final DirectDoubleVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// The return is needed because slowApplyAsDouble has already processed every element,
			// and falling through would apply the operator a second time.
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final long[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		final long maxPos = getMaxPos(lftPos, rghtLen, 3);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 8);
			applyOperation(i + 2, operator, rghtArray, lftPos + 16);
			applyOperation(i + 3, operator, rghtArray, lftPos + 24);
			lftPos += 8 * 4;
			i += 4;
		}
		// Skips the call when the unrolled loop already reached maxPos, since no tail elements
		// remain.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	// not specialized
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Implementation of operations though lambdas.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// Starts over from the casts and the index check, then spins on the volatile getters until
		// the block validates. After that it runs the same unrolled walk and tail as
		// applyAsDouble.
		final ArrayLongVector rght = (ArrayLongVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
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
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 8 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 8);
			applyOperation(i + 2, operator, rghtArray, lftPos + 16);
			applyOperation(i + 3, operator, rghtArray, lftPos + 24);
			lftPos += 8 * 4;
			i += 4;
		}
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Apply an operation
	 * 
	 * @param i        index in arrays
	 * @param operator the operator
	 * @param rghtArray array of right operand
	 * @param lftPointer pointer to left operand
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, long[] rghtArray, long lftPointer) {
		// Reads the double at lftPointer, passes it and the widened rghtArray[i] to the operator,
		// and stores the result at the same address. Neither i nor the pointer is checked, so
		// callers must keep both within the bounds set up by checkIndex and maxPos.
		UNSAFE.putDouble(lftPointer, operator.applyAsDouble(UNSAFE.getDouble(lftPointer) , rghtArray[i]));		
	}

	/**
	 * Apply the operation to the remains.
	 * 
	 * @param i the current index in arrays
	 * @param operator the operator to apply
	 * @param rghtArray array of right operand
	 * @param lftPointer the pointer on the left operand
	 * @param maxPos the max position to reach
	 */
	public static void doRemains(int i, DoubleBinaryOperator operator, long[] rghtArray, long lftPointer, final long maxPos) {
		// i and lftPointer are local copies, so advancing them here does not move the caller's
		// counters. The loop ends when the pointer reaches maxPos, and does nothing if it starts
		// there.
		while (lftPointer < maxPos) {
			applyOperation(i, operator, rghtArray, lftPointer);
			lftPointer += 8;
			i++;
		}
	}
}
