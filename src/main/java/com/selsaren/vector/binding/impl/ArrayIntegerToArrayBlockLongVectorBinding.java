/*
 * Adds, subtracts, copies or combines the values of an int array vector (right) into a block
 * vector whose blocks are ArrayLongVector (left), element by element. Each int is widened to long
 * where it meets the block. Each working method casts both arguments and checks the left range
 * against the right length. It then obtains a block and position pair that
 * ABlockVector.validateBlock accepts, retrying through the volatile getters. Finally it maps right
 * element i to block index getBlockPosition(position) + i. Of the operator forms, only the long
 * one is supported, and only the left block is written.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own. Left must be an IBlockVector over ArrayLongVector and right an
 * ArrayIntegerVector, or the casts throw ClassCastException.
 */
public class ArrayIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		// The length comes from the right vector alone; the left view is checked from index 0 for
		// that many elements before any block read.
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// If the plain read gives a pair validateBlock rejects, the loop re-reads both through the
		// volatile getters until one passes, with no retry limit.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		// The int start index inside the long block; start 8 with length 3 touches block indices
		// 8, 9 and 10.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Each int right value is widened to long when passed to addLong.
			lftBlock.addLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Only positive parts are added: right values 3 and -2 add 3 and 0.
			lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Only negative parts are added: right values 3 and -2 add 0 and -2.
			lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// The negation is computed in int and only then widened, so a right value of
			// Integer.MIN_VALUE is added as -2147483648.
			lftBlock.addLong(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Only positive parts are subtracted: right values 3 and -2 add -3 and 0.
			lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Only negative values are subtracted: right values 3 and -2 add 0 and 2. The negation
			// is in int, so Integer.MIN_VALUE stays -2147483648.
			lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}


	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Overwrites with the widened int; block entries past the right length keep their old
			// values.
			lftBlock.writeLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// This binding supports only the long operator form; the int, double and float forms
		// always throw.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}


	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// On a rejected first read, the work goes to slowApplyAsLong, which repeats the cast,
			// range check and plain read before retrying with the volatile getters.
			slowApplyAsLong(left, right, operator);
			return;
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Each element goes through applyOperation with the same start index, pairing block
			// entry start + i with right element i.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}

	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}


	/**
	 * Reached from applyAsLong after a failed first validation; it resolves an accepted pair
	 * before any data is read or written.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}

	}

	// -------------- Util ----------------------------------------------------

	public static void applyOperation(int i, LongBinaryOperator operator, int[] rghtArray, ArrayLongVector lftBlock,
			int lftBlockAddr) {
		// The operator receives the current long block value first and the widened int right value
		// second; block 10 and right 4 under subtraction store 6.
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtArray[i]));
	}

}
