/*
 * Applies elementwise operations in place, where a vector of int values (right) updates a vector
 * of double values (left). Each implemented method casts both arguments to their array vector
 * types and reads the right vector's size. It passes that size to the left vector's checkIndex,
 * then walks both underlying arrays from index 0 up to that size, writing results into the left
 * array. The clamped plus and minus variants first limit each right value to one sign with
 * Math.max or Math.min, then widen it to double. Among the operator-based methods only
 * applyAsDouble is implemented; the int, long and float forms throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of elementwize operations for an {@link ArrayIntegerVector} and an {@link ArrayDoubleVector}.
 *
 *
 */
public class ArrayIntegerToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// The casts throw ClassCastException if the binding receives vectors of other types; right
		// is read as ints and left as doubles, and the same setup repeats in each implemented
		// method below.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		// Runs before any element is written and gets the right length, so the left vector is
		// checked against indices 0 up to that length; because the loop is bounded by the right
		// size, any further left entries keep their values.
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Each int widens exactly to double, so left 1.5 plus right 2 stores 3.5 with no
			// rounding from the conversion itself.
			lftArray[i] += rghtArray[i];
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Negative right values count as zero: left {1.0, 1.0} with right {-3, 4} becomes
			// {1.0, 5.0}.
			lftArray[i] += (double) Math.max(0, rghtArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Only negative right values are added: right {-3, 4} turns left {1.0, 1.0} into
			// {-2.0, 1.0}.
			lftArray[i] += (double) Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= rghtArray[i];
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Only positive right values are subtracted: right {-3, 4} leaves the first left entry
			// alone and lowers the second by 4.
			lftArray[i] -= (double) Math.max(0, rghtArray[i]);
		}
	}
	
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Subtracting a clamped negative value raises the left entry: left 1.0 with right -3
			// becomes 4.0, while non-negative right values change nothing.
			lftArray[i] -= (double) Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Overwrites instead of accumulating, and left entries past the right size keep their
			// old values.
			lftArray[i] = rghtArray[i];
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Answers false for every pair, whatever the sizes or contents.
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Of the operator-based forms, only applyAsDouble does work for this pairing; this one,
		// the long form and the float form all throw.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final int[] rghtArray = rght.getUnderlying();
		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Each index goes through applyOperation, so the operator sees the current left value
			// and the widened right value, in that order.
			applyOperation(i, operator, rghtArray, lftArray);
		}
	}
	
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final int[] rghtArray,
			final double[] lftArray) {
		// Left element first, right element second: with (a, b) -> a - b, left 5.0 and right 2
		// give 3.0, and the result replaces the left element.
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtArray[i]);
	}
}
