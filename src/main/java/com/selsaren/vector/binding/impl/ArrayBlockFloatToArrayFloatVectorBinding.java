/*
 * Performs in-place element-wise arithmetic where both sides hold floats: the left is an
 * ArrayFloatVector and the right is a block vector backed by an ArrayFloatVector. Each operation
 * casts the arguments and checks the left's index range for the right's size. It then obtains a
 * validated block and position pair from the right, converts the position into a block offset, and
 * updates the left's backing float array at indices 0 to right.size() - 1. All arithmetic stays in
 * float precision. equals compares bit patterns after a size check, and only the float apply
 * variant is implemented; the other three throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class in charge of all element to element low level vector operations, when the objects are {@link ArrayFloatVector}.
 * 
 */
@SuppressWarnings("unchecked")
public class ArrayBlockFloatToArrayFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		// Checked before any access because the loop indexes the left backing array directly from
		// 0 to rghtLen - 1.
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		// If the plain read of the block and position does not validate, the loop spins on the
		// volatile getters, replacing both values together on each attempt, and only proceeds once
		// validateBlock accepts a pair.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		// Converts the validated long position to the int offset of this vector's first element in
		// the block.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Compound assignment on a float array keeps the result a float, so no
			// double-precision intermediate survives.
			lftArray[i] += rghtBlock.readFloat(rghtBlockAddr + i);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Math.max(0, x) promotes 0 to 0.0f, so the result stays float: right values 1.5 and
			// -2 add 1.5 and 0.
			lftArray[i] += Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Adds only the negative part: a right value of -2 adds -2, while 1.5 adds 0.
			lftArray[i] += Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= rghtBlock.readFloat(rghtBlockAddr + i);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Subtracts only positive right values: 3 subtracts 3, and -3 subtracts 0.
			lftArray[i] -= Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// A right value of -3 gives min(0, -3) = -3, so the left element increases by 3;
			// positive right values leave it unchanged.
			lftArray[i] -= Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Copies the right's floats into the first rghtLen left elements; any later left
			// elements are not cleared.
			lftArray[i] = rghtBlock.readFloat(rghtBlockAddr + i);
		}

	}

	@Override
	public boolean equals(IVector left, IVector right) {

		// Sizes are compared before the casts, so vectors of different lengths return false
		// without touching either vector's data.
		if (right.size() != left.size()) {
			return false;
		}

		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Comparing floatToIntBits makes all NaN values equal to each other and keeps 0.0f and
			// -0.0f apart, unlike ==. The first mismatching element ends the scan with false.
			if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float.floatToIntBits(lftArray[i])) {
				return false;
			}
		}

		// Reached only when every element matched, which includes the case where both vectors are
		// empty.
		return true;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());

	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// Read once as final. When this pair validates the loop runs at once; otherwise the call
		// is handed to slowApplyAsFloat, which re-reads with the spinning retry.
		final ArrayFloatVector rghtBlock = rght.getBlock();
		final long rghtPosition = rght.getPosition();

		if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}

		} else {
			slowApplyAsFloat(left, right, operator);
		}

	}

	/**
	 * Repeats the casts and the range check and spins on the volatile getters until the block and
	 * position validate, then applies the operator to every element.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;

		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);

		}

	}

	/**
	 * The operator takes the left value first and the right value second, and its float result
	 * replaces the left element; with (a, b) -> a - b, left 5f and right 2f give 3f.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, final ArrayFloatVector rghtBlock,
			final int rghtBlockAddr, final float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtBlock.readFloat(rghtBlockAddr + i));
	}

}
