/*
 * Performs in-place element-wise operations between two long-array vectors, always writing into
 * the left vector and only reading the right one. Every supported method casts both arguments to
 * ArrayLongVector and calls checkIndex on the left vector with the right vector's size. It then
 * walks the two backing arrays by the same index up to that size. Only the long-typed apply is
 * supported; the int, double and float apply variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayLongToArrayLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// Both casts throw ClassCastException if either vector is not an ArrayLongVector, so
		// callers must pick this binding only for that pair of types.
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		// The loop length comes from the right vector, so the left vector is range-checked against
		// it before any array access; left entries past the right vector's size are left
		// untouched.
		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			// Long addition wraps around on overflow without raising an error.
			lftArray[i] = lftArray[i] + rghtArray[i];
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			// Math.max(0, r) drops negative right entries: with left 10, right -3 leaves 10 and
			// right 5 gives 15.
			lftArray[i] = lftArray[i] + Math.max(0, rghtArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			// Math.min(0, r) keeps only negative right entries: with left 10, right 4 leaves 10
			// and right -4 gives 6.
			lftArray[i] = lftArray[i] + Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			lftArray[i] = lftArray[i] - rghtArray[i];
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			// Subtracts only positive right entries: left 10 with right 3 gives 7, and with right
			// -3 it stays 10.
			lftArray[i] = lftArray[i] - Math.max(0, rghtArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			// Subtracting min(0, r) adds back the magnitude of negative entries: left 10 with
			// right -4 gives 14, and with right 4 it stays 10.
			lftArray[i] = lftArray[i] - Math.min(0, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// The size test runs before the casts, so vectors of different sizes return false without
		// their types being checked.
		if (right.size() != left.size())
			return false;

		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		// Returns false at the first differing element; two empty vectors compare equal.
		for (int i = 0; i < rghtLen; ++i) {
			if (rghtArray[i] != lftArray[i])
				return false;
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			// Each element goes through the static helper, so the operator sees the left value
			// first and the right value second.
			applyOperation(i, operator, rghtArray, lftArray);
		}
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	public static void applyOperation(
			final int i,
			final LongBinaryOperator operator,
			final long[] rghtArray,
			final long[] lftArray) {
		// Stores the operator's result back into the left array; for example (a, b) -> a * b with
		// left 3 and right 4 writes 12.
		lftArray[i] = operator.applyAsLong(lftArray[i], rghtArray[i]);
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayLongVector rght = (ArrayLongVector) right;
		final ArrayLongVector lft = (ArrayLongVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		final long[] rghtArray = rght.getUnderlying();
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; ++i) {
			// Overwrites the first rghtLen left entries with the right values.
			lftArray[i] = rghtArray[i];
		}
	}

}
