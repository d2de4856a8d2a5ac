/*
 * Adds, subtracts, copies or combines the values of an int array vector (right) into a block
 * vector whose blocks are ArrayIntegerVector (left), element by element. Each method casts both
 * arguments and checks the left range against the right length. It then obtains a block and
 * position pair that ABlockVector.validateBlock accepts, retrying through the volatile getters
 * when needed. Finally it walks the right's underlying int array, putting element i at block index
 * getBlockPosition(position) + i. The right vector is only read; all writes go to the left block.
 * Of the operator forms, only the int one is supported.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own, so each call works only on its arguments. Left must be an
 * IBlockVector over ArrayIntegerVector and right an ArrayIntegerVector, or the casts throw
 * ClassCastException.
 */
public class ArrayIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		// The element count comes from the right vector alone; the left view is checked from index
		// 0 for that many elements before its block is read.
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The first read uses the plain getters. If validateBlock rejects that pair, both values
		// are read again through the volatile getters until a pair passes, with no limit on
		// retries.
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

		// Turns the long position into the int start index inside the block; for example, start 8
		// and length 3 touch block indices 8, 9 and 10.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Adds in place; with an empty right vector the loop runs zero times and the block is
			// left unchanged.
			lftBlock.addInt(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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
			lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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
			lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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
			// Subtraction is done by adding the int negation; for Integer.MIN_VALUE the negation
			// wraps to itself, so that value is added unchanged.
			lftBlock.addInt(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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
			lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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
			// Negating the non-positive part gives zero or more, so only negative values are
			// subtracted: right values 3 and -2 add 0 and 2.
			lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}




	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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
			// Overwrites instead of adding; block entries past the right length keep their old
			// values.
			lftBlock.writeInt(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// The size test runs before the casts, so vectors of different sizes give false without
		// any cast or block read.
		if (right.size() != left.size()) {
			return false;
		}
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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
			// Stops at the first mismatch, reading the same block indices the writing methods use.
			if (rghtArray[i] != lftBlock.readInt(lftBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Rather than spinning here, the work goes to slowApplyAsInt, which repeats the cast,
			// range check and plain read before retrying with the volatile getters.
			slowApplyAsInt(left, right, operator);
			return;
		}

		final int[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Each element goes through applyOperation with the same start index, so the operator
			// sees block entry start + i paired with right element i.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}

	}


	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		// This binding supports only the int operator form; the long, double and float forms
		// always throw.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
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
	 * Reached from applyAsInt once its plain read fails validation. It resolves an accepted block
	 * and position pair before touching any data, then applies the operator exactly as the fast
	 * path does.
	 */
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector lftBlock = lft.getBlock();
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

	public static void applyOperation(int i, IntBinaryOperator operator, int[] rghtArray, ArrayIntegerVector lftBlock,
			int lftBlockAddr) {
		// The operator receives the current block value first and the right value second, so
		// subtraction yields block minus right: block 10 and right 4 store 6.
		lftBlock.writeInt(lftBlockAddr + i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rghtArray[i]));
	}

}
