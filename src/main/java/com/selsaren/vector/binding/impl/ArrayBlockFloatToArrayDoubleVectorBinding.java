/*
 * Performs in-place element-wise arithmetic where the left operand is an ArrayDoubleVector and the
 * right operand is a block vector backed by an ArrayFloatVector, widening each float to double as
 * it is combined. Every implemented operation follows the same path. It casts both arguments and
 * checks the left vector's index range for the right's size. It then obtains a block and position
 * pair from the right that passes ABlockVector.validateBlock, turns the position into a block
 * offset, and walks the left's backing double array. Only the first right.size() left elements are
 * touched, and the int, long and float apply variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class in charge of all element to element low level vector operations, when the objects are {@link ArrayDoubleVector}.
 * 
 */
@SuppressWarnings("unchecked")
public class ArrayBlockFloatToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The casts throw ClassCastException when the arguments are not these types; this binding
		// only handles a double array on the left and a float-backed block vector on the right.
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

		final int rghtLen = rght.size();

		// The range 0 to the right's size is checked on the left before any element is read, since
		// the loop below writes left indices 0 through rghtLen - 1 directly into the backing
		// array.
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		// A plain read is tried first; if that block and position pair does not validate, the loop
		// spins, re-reading both through the volatile getters, and only exits once validateBlock
		// accepts a pair.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile()))
				;
		}

		// The validated position is converted to an int offset in the block; element i of the
		// right vector is read at that offset plus i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Each float is widened to double before the addition, so the sum is computed in
			// double precision.
			lftArray[i] += rghtBlock.readFloat(rghtBlockAddr + i);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Negative right values contribute nothing: for right values 2.5 and -1, the left
			// elements gain 2.5 and 0. A NaN still passes through Math.max and turns the left
			// element into NaN.
			lftArray[i] += Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Only negative right values are added: for right values 2.5 and -1, the left elements
			// gain 0 and -1.
			lftArray[i] += Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= rghtBlock.readFloat(rghtBlockAddr + i);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Only positive right values are subtracted; a right value of -4 leaves the left
			// element unchanged.
			lftArray[i] -= Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Subtracting the negative part raises the left: a right value of -3 gives min(0, -3)
			// = -3, so the left element grows by 3.
			lftArray[i] -= Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Overwrites the first rghtLen left elements with the widened floats; left elements
			// past that point keep their values.
			lftArray[i] = rghtBlock.readFloat(rghtBlockAddr + i);
		}

	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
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
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		// These are read once and held final. Unlike the other methods, this one does not spin
		// here; it hands the whole call to slowApplyAsDouble when the first pair fails validation.
		final ArrayFloatVector rghtBlock = rght.getBlock();
		final long rghtPosition = rght.getPosition();

		if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final double[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}

		} else {
			// The slow path repeats the casts and the range check, then re-reads the block and
			// position with the spinning retry before applying the operator.
			slowApplyAsDouble(left, right, operator);
		}

	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Runs the same loop as the fast path of applyAsDouble, but keeps re-reading the block and
	 * position through the volatile getters until they validate.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}

	}

	/**
	 * Used by both paths: the operator receives the current left value first and the widened right
	 * value second, and its result replaces the left element. For operator (a, b) -> a * b with
	 * left 2.0 and right 1.5f, the element becomes 3.0.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, final ArrayFloatVector rghtBlock,
			final int rghtBlockAddr, double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readFloat(rghtBlockAddr + i));
	}

}
