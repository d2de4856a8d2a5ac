/*
 * Applies long array vector elements to the float block behind a block vector: adding,
 * subtracting, copying, or combining through a float operator, index by index. Every operation
 * casts its arguments and passes the right length to checkIndex on the left vector. It then reads
 * the left block and position and, if ABlockVector.validateBlock rejects them, keeps re-reading
 * both through the volatile getters. Element i of right always targets slot
 * getBlockPosition(position) + i of that single block.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Right must be an ArrayLongVector and left an IBlockVector over ArrayFloatVector blocks; anything
 * else fails at the casts before a write.
 */
public class ArrayLongToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each long to the matching float slot; floats hold integers exactly only up to 2^24, so
	 * 16777217 arrives as 16777216 and large counts lose their low digits.
	 */
	@Override
	public void plus(IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		// Called before the block is fetched, so anything it rejects fails before any slot
		// changes.
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The cheap non-volatile reads come first; only a failed validation leads to the unbounded
		// loop over the volatile getters, which continues until a consistent block and position
		// are observed.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		// Block-local offset; with an offset of 4 and three right elements, slots 4, 5 and 6 are
		// updated.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(
					lftBlockAddr + i,
					rghtArray[i]);
		}
	}

	/**
	 * Clamps each long at zero from below before adding: right values 7, -1, 0 add 7, 0, 0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(
					lftBlockAddr + i,
					Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Clamps each long at zero from above: right values 7, -1, 0 add 0, -1, 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(
					lftBlockAddr + i,
					Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * The negation is done on the long before any conversion, so Long.MIN_VALUE stays negative and
	 * is added rather than subtracted.
	 */
	@Override
	public void minus(IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(
					lftBlockAddr + i,
					-rghtArray[i]);
		}
	}

	/**
	 * Subtracts only positive elements: right values 7, -1 add -7 and 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(
					lftBlockAddr + i,
					-Math.max(0, rghtArray[i]));
		}
	}

	/**
	 * Right values 7, -1 add 0 and 1, because the negative part is negated before adding.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(
					lftBlockAddr + i,
					-Math.min(0, rghtArray[i]));
		}
	}

	/**
	 * Replaces rghtLen slots from the block offset with the right values, discarding what was
	 * there; an empty right vector writes nothing.
	 */
	@Override
	public void copyFrom(IVector left, final IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.writeFloat(
					lftBlockAddr + i,
					rghtArray[i]);
		}
	}

	/**
	 * Returns false for every pair; neither vector is read.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * For this pairing only the float operator form of apply is implemented; the int, long and
	 * double forms throw UnsupportedOperationException with the runtime class name.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Single non-volatile read of block and position; when validation fails the work is redone by
	 * slowApplyAsFloat instead of waiting here.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final ArrayFloatVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Returning right after the delegation matters: falling through would run the loop
			// again on the rejected block.
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Repeats the casts and checkIndex, then loops on the volatile getters like the arithmetic
	 * methods before applying the operator.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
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
	 * Read-modify-write of one slot: reads lftBlockAddr + i, passes it with rghtArray[i] to the
	 * operator and writes the result back; a multiplying operator turns slot 2.5 and right value 4
	 * into 10.0.
	 */
	public static void applyOperation(int i,
			FloatBinaryOperator operator,
			long[] rghtArray,
			ArrayFloatVector lftBlock,
			int lftBlockAddr) {
		lftBlock.writeFloat(
				lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtArray[i]));
	}
}
