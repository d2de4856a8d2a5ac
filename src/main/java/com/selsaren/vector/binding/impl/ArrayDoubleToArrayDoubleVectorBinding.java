/*
 * Element-wise, in-place arithmetic for the case where both vectors are ArrayDoubleVector, writing
 * results straight into the left vector's backing array. Each method casts both arguments, calls
 * lft.checkIndex(0, rghtLen) before touching any data, and then walks right's backing array.
 * Right's size bounds every loop, so left elements past that length stay untouched; only equals
 * rejects a size mismatch up front. applyAsDouble sends each element through the static
 * applyOperation helper, while the int, long and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayDoubleToArrayDoubleVectorBinding extends AVectorBinding {
	
	@Override
	public void plus(IVector left, IVector right) {

		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		// Right's size drives the loop; a cast throws ClassCastException if either argument is a
		// different vector type.
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += rghtArray[i];
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Math.max(0.0, x) turns negatives into zero, so right {3, -2} added to left {1, 1}
			// gives {4, 1}.
			lftArray[i] += Math.max(0.0, rghtArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Only the negative parts are added: right {3, -2} onto left {1, 1} gives {1, -1}.
			lftArray[i] += Math.min(0.0, rghtArray[i]);
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= rghtArray[i];
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Only the positive parts are subtracted: right {3, -2} from left {1, 1} gives {-2,
			// 1}.
			lftArray[i] -= Math.max(0.0, rghtArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Subtracting min(0, x) adds the size of each negative value: right {3, -2} against
			// left {1, 1} gives {1, 3}.
			lftArray[i] -= Math.min(0.0, rghtArray[i]);
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] = rghtArray[i];
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared first, so vectors of different length return false without reading
		// either array.
		if ((right.size()) != (left.size())) {
			return false;
		}
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			// Comparing bit patterns rather than using == makes NaN match NaN and treats 0.0 and
			// -0.0 as different values.
			if ((Double.doubleToLongBits(rghtArray[i])) != (Double.doubleToLongBits(lftArray[i]))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Integer, long and float operators are rejected here; double data only supports
		// applyAsDouble.
		throw new UnsupportedOperationException(("This method is not implemented for this class " + (getClass().getName())));
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(("This method is not implemented for this class " + (getClass().getName())));
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final ArrayDoubleVector lft = (ArrayDoubleVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		double[] rghtArray = rght.getUnderlying();
		double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; ++i) {
			// The operator gets (left element, right element), and its result replaces the left
			// element; with (a, b) -> a * b, left {2, 3} and right {4, 5} become {8, 15}.
			ArrayDoubleToArrayDoubleVectorBinding.applyOperation(i, operator, rghtArray, lftArray);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(("This method is not implemented for this class " + (getClass().getName())));
	}

	/**
	 * Reads lftArray[i] before overwriting it; it does no bounds check of its own, so an index
	 * beyond either array throws ArrayIndexOutOfBoundsException.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, double[] rghtArray, double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtArray[i]);
	}
}
