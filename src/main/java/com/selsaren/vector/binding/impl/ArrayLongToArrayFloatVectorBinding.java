package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding with a float-array left vector and a long-array right vector. Every operation mutates
 * the left array in place over the first right.size() elements.
 */
public class ArrayLongToArrayFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		// The left vector must accept indices 0 to rghtLen before the loop indexes lftArray
		// directly. An empty right vector leaves the left unchanged.
		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Compound assignment converts the long to float, adds in float, and narrows the
			// result back to float. Floats keep 24 bits of precision, so 16777217 is stored as
			// 16777216.
			lftArray[i] += rghtArray[i];
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Positive value only
			lftArray[i] += Math.max(0, rghtArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Negative value only
			lftArray[i] += Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= rghtArray[i];
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Positive value only
			lftArray[i] -= Math.max(0, rghtArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Negative value only
			lftArray[i] -= Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Each long is converted to the nearest float. Large values are rounded, so copying is
			// not exact.
			lftArray[i] = rghtArray[i];
		}
	}

	/**
	 * This override returns false even for vectors holding identical numeric values. Callers
	 * cannot use it to detect equality across these element types.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// Always reports the vectors as different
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
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayFloatVector lft = (ArrayFloatVector) left;

		final int rghtLen = rght.size();
		// throw an appropriate exception if the sizes don't match
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// The operator receives the left value and the right value converted to float. Its
			// result replaces the left element.
			applyOperation(i, operator, rghtArray, lftArray);
		}
	}

	/**
	 * Wrapper for the operator.
	 *
	 * @param i
	 *            the index
	 * @param operator
	 *            the operator
	 * @param rghtArray
	 *            the right array
	 * @param lftArray
	 *            the left array
	 */
	public static void applyOperation(
			final int i,
			final FloatBinaryOperator operator,
			final long[] rghtArray,
			final float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtArray[i]);
	}

}
