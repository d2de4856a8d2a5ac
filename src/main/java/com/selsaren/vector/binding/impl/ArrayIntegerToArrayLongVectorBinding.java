/*
 * Applies elementwise operations in place, where a vector of int values (right) updates a vector
 * of long values (left). Each implemented method casts both vectors and gives the right size to
 * the left vector's checkIndex. It then loops over both underlying arrays from index 0 up to that
 * size, writing each result into the left array. Because each int widens to long before the
 * arithmetic, results that leave the int range are kept exactly. Of the operator-based methods
 * only applyAsLong is implemented; the others throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of elementwize operations for an {@link ArrayIntegerVector} and an {@link ArrayLongVector}.
 *
 *
 */
public class ArrayIntegerToArrayLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// Right must be an int array vector and left a long array vector, or the cast throws
		// ClassCastException; every implemented method below repeats this setup.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		// Runs before any write with the right length, so the left vector is checked against the
		// range the loop touches; left entries beyond it stay unchanged.
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// The int widens to long before adding, so left 2147483647 plus right 1 stores
			// 2147483648 without wrapping.
			lftArray[i] += rghtArray[i];
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Math.max clamps in int before the widening cast, so right {-3, 4} adds {0, 4}.
			lftArray[i] += (long) Math.max(0, rghtArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Only negative right values are added: right {-3, 4} turns left {1, 1} into {-2, 1}.
			lftArray[i] += (long) Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Subtraction is done in long, so left 0 minus right Integer.MIN_VALUE stores
			// 2147483648 instead of wrapping.
			lftArray[i] -= rghtArray[i];
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Positive right values are subtracted and negatives skipped: left 5 with right -2
			// stays 5.
			lftArray[i] -= (long) Math.max(0, rghtArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Subtracting a clamped negative raises the entry: left 1 with right -3 becomes 4.
			lftArray[i] -= (long) Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Overwrites the first right-size entries with the exact widened ints.
			lftArray[i] = rghtArray[i];
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Returns false for every pair, whatever the sizes or contents.
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Only applyAsLong among the operator forms does work for this pairing; the int, double
		// and float forms throw.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Each index goes through applyOperation, which reads and replaces one left element
			// per call.
			applyOperation(i, operator, rghtArray, lftArray);
		}
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}
	
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	public static void applyOperation(final int i, final LongBinaryOperator operator, final int[] rghtArray,
			final long[] lftArray) {
		// The operator receives the left long first and the widened right int second: with (a, b)
		// -> a + b, left 2147483647 and right 1 store 2147483648.
		lftArray[i] = operator.applyAsLong(lftArray[i], rghtArray[i]);
	}
}
