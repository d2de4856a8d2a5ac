/*
 * Applies element-wise arithmetic between two float-array vectors, writing each result into the
 * left vector's backing array in place. Every mutating method follows the same steps: cast both
 * arguments, call checkIndex on the left with the right vector's size, then loop over that many
 * indices. equals compares sizes first and then bit patterns. Of the operator variants only
 * applyAsFloat is supported; the int, long and double variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToArrayFloatVectorBinding extends AVectorBinding {
	
	@Override
	public void plus(IVector left, IVector right) {
		// Both casts throw ClassCastException for any argument that is not an ArrayFloatVector.
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		
		// Arithmetic stays in float, so each sum rounds to float precision; left indices at or
		// past the right vector's size are not touched.
		for (int i = 0; i < rghtLen; i ++) {
			lftArray[i] += rghtArray[i];
		}
	}
	
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		
		for (int i = 0; i < rghtLen; i ++) {
			// Only positive right entries add: left 1.0 with right -4 stays 1.0, with right 2.5
			// becomes 3.5; a NaN in right propagates through Math.max.
			lftArray[i] += Math.max(0f, rghtArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		
		for (int i = 0; i < rghtLen; i ++) {
			// Adds only negative entries: left 1.0 with right -4 becomes -3.0, while positive
			// entries add zero.
			lftArray[i] += Math.min(0f, rghtArray[i]);
		}
	}
	
	@Override
	public void minus(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		
		for (int i = 0; i < rghtLen; i ++) {
			lftArray[i] -= rghtArray[i];
		}
	}
	
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		
		for (int i = 0; i < rghtLen; i ++) {
			// Subtracts only positive entries: left 5.0 with right 2.0 becomes 3.0, with right
			// -2.0 stays 5.0.
			lftArray[i] -= Math.max(0f, rghtArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		
		for (int i = 0; i < rghtLen; i ++) {
			// Subtracting min(0, x) adds the magnitude of negative entries: left 5.0 with right
			// -2.0 becomes 7.0.
			lftArray[i] -= Math.min(0f, rghtArray[i]);
		}
	}
	
	@Override
	public void copyFrom(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();
		
		for (int i = 0; i < rghtLen; i ++) {
			lftArray[i] = rghtArray[i];
		}
	}
	
	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared through IVector before any cast, so vectors of different lengths
		// return false without a ClassCastException, even if either one is not an
		// ArrayFloatVector.
		if (right.size() != left.size()) {
			return false;
		}
		ArrayFloatVector rght = (ArrayFloatVector) right;
		ArrayFloatVector lft = (ArrayFloatVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			// Comparing floatToIntBits rather than == makes NaN equal to NaN, because every NaN
			// maps to one canonical pattern, and treats 0.0f and -0.0f as different, as
			// Float.equals does.
			if (Float.floatToIntBits(rghtArray[i]) != Float.floatToIntBits(lftArray[i])) {
				return false;
			}
		}
		return true;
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final float[] rghtArray = rght.getUnderlying();
		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i ++) {
			applyOperation(i, operator, rghtArray, lftArray);
		}
	}

	/**
	 * Sets the left element at index i to the operator applied to the current left value and the
	 * right value; for (a, b) -> Math.max(a, b), left 1.0f and right 2.5f give 2.5f.
	 */
	public static void applyOperation(final int i, FloatBinaryOperator operator, final float[] rghtArray, final float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtArray[i]);
	}
}
