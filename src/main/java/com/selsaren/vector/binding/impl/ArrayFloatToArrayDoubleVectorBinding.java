/*
 * Applies element-wise arithmetic from a float-array vector (the right argument) into a
 * double-array vector (the left argument), changing the left vector's backing array in place. Each
 * arithmetic, copy and operator method casts both arguments to their concrete array types and
 * calls checkIndex on the left with the right vector's size. It then walks that many indices,
 * reading the float array and writing the double array. Float values widen to double without loss
 * before each operation. Of the operator variants only applyAsDouble runs; the int, long and float
 * variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The casts throw ClassCastException unless right is an ArrayFloatVector and left an
		// ArrayDoubleVector; left is the vector written to, right is only read.
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		// Only indices below the right vector's size are visited, so left elements past that
		// length keep their values, and a left backing array shorter than that bound fails with
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < rghtLen; i ++) {
			lftArray[i] += rghtArray[i];
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			// Negative entries are clamped to zero, so only positive ones add: left 1.5 with right
			// -2 stays 1.5, with right 3 becomes 4.5; a NaN entry passes through Math.max and
			// turns the left element into NaN.
			lftArray[i] += Math.max(0f, rghtArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			// Math.min keeps only negative entries, so left 1.0 with right -2 becomes -1.0 while
			// positive entries add zero.
			lftArray[i] += Math.min(0f, rghtArray[i]);
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			lftArray[i] -= rghtArray[i];
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			// Subtracts only positive entries: left 5.0 with right 2 becomes 3.0, with right -2
			// stays 5.0.
			lftArray[i] -= Math.max(0f, rghtArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			// Subtracting the clamped value raises the left element by the magnitude of a negative
			// entry: left 1.0 with right -2 becomes 3.0, and positive entries leave it unchanged.
			lftArray[i] -= Math.min(0f, rghtArray[i]);
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			// Overwrites only the first rghtLen left elements with the widened float values.
			lftArray[i] = rghtArray[i];
		}
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			applyOperation(i, operator, rghtArray, lftArray);
		}
	}

	/**
	 * Replaces one left element with the operator's result, passing the current double first and
	 * the float widened to double second; for (a, b) -> a * b, left 2.0 and right 1.5 give 3.0.
	 */
	public static void applyOperation(final int i, DoubleBinaryOperator operator, final float[] rghtArray, final double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtArray[i]);
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}
}
