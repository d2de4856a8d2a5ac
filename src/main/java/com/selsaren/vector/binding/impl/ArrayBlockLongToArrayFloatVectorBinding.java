/*
 * Combines a block-backed vector of longs (right) into an array-backed float vector (left), index
 * by index, and stores each result in the left's float array. The arithmetic methods cast both
 * arguments, check the left against the right's size, and get a block and position pair that
 * passes ABlockVector.validateBlock, rereading through the volatile getters until one does. They
 * then turn the position into an int offset and read the long at offset + i for each i.
 * applyAsFloat follows the same steps but hands off to slowApplyAsFloat when its first plain read
 * fails. The int, long and double apply variants throw UnsupportedOperationException, and equals
 * returns false without reading its arguments.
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
 * The {@link ArrayBlockLongToArrayFloatVectorBinding} class is an implementation of an vector direct binding.
 * 
 * The "plus" operation index n lhs is associated with n rhs
 *
 */
public class ArrayBlockLongToArrayFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right long into the matching float slot. The addition is done in float, so a long
	 * such as 16777217 arrives as 16777216 before it is added.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;


		final int rghtLen = rght.size();

		// Runs before any write, with the right's size as the end of the left range that the loop
		// will touch.
		lft.checkIndex(0, (rghtLen));

		// Plain getters are tried once. If that pair fails validateBlock, the loop busy-waits,
		// rereading block and then position through the volatile getters until a pair passes, so
		// the method blocks until then.
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		// Offset of this vector's first long inside the block; element i is read at offset + i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		// Only left indices below the right's size change. An empty right leaves the left
		// unchanged.
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] +=  rghtBlock.readLong(rghtBlockAddr + i);
		}
	}
	
	/**
	 * Math.max(0L, x) compares in long and drops negatives: right [-3, 5] added to left [1, 1]
	 * gives [1, 6].
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Math.min(0L, x) keeps only negatives: right [-3, 5] added to left [1, 1] gives [-2, 1].
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}
	

	/**
	 * Same setup as plus, but each long, rounded to float, is subtracted from the left slot.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -=  rghtBlock.readLong(rghtBlockAddr + i);
		}
	}
	
	/**
	 * Subtracts max(0, x): right [-3, 5] taken from left [1, 1] gives [1, -4].
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracting min(0, x) adds the size of each negative value: right [-3, 5] applied to left
	 * [1, 1] gives [4, 1].
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Overwrites the first size left elements with the right's longs converted to float, which can
	 * round large values. Left elements beyond that stay as they were.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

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
	 * Fast path with a single plain read and no retry loop. A pair that fails validation sends the
	 * whole operation to slowApplyAsFloat, which begins again from the size read.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Returning straight after the handoff keeps the elements from being processed twice.
			slowApplyAsFloat(left, right, operator);
			return;
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	/**
	 * Retrying path for applyAsFloat. It repeats the size read and the index check, then spins on
	 * the volatile getters until a valid pair is found before applying the operator.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	/**
	 * Calls the operator with the current left float first and the long at offset + i second, then
	 * stores the result back in the same slot. For example, (a, b) -> a - b with left 10 and right
	 * 4 stores 6.
	 */
	public static void applyOperation(final int i, final FloatBinaryOperator operator, final ArrayLongVector rghtBlock, final int rghtBlockAddr, final float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
	}

}
