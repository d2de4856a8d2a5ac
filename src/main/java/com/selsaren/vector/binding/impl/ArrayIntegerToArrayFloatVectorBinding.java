/*
 * Applies elementwise operations in place, where a vector of int values (right) updates a vector
 * of float values (left). Each implemented method casts both vectors and reads the right vector's
 * size, which it hands to the left vector's checkIndex. It then loops over both underlying arrays
 * from index 0 up to that size, storing each result in the left array. Because every int becomes a
 * float, an int larger than 2^24 in magnitude may be rounded on the way in. Of the operator-based
 * methods only applyAsFloat is implemented; the others throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of elementwize operations for an {@link ArrayIntegerVector} and an {@link ArrayFloatVector}.
 *
 */
public class ArrayIntegerToArrayFloatVectorBinding extends AVectorBinding {
  @Override
  public void plus(final IVector left, final IVector right) {
    // A ClassCastException follows if right is not an int array vector or left not a float array
    // vector; every implemented method below starts with these same casts.
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    // Called before any write with the right length, so the left vector is checked against the
    // range the loop uses; left entries at or beyond that length are never touched.
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // The compound assignment converts the int to float before adding, so large ints can round:
      // 16777217 converts to 16777216.0f, and adding it to 0.0f stores 16777216.0f.
      lftArray[i] += rghtArray[i];
    }
  }

  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Math.max clamps in int arithmetic before the cast, so right {-3, 4} adds {0, 4} to the
      // left entries.
      lftArray[i] += (float) Math.max(0, rghtArray[i]);
    }
  }

  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Only negative right values are added: right {-3, 4} turns left {1.0f, 1.0f} into {-2.0f,
      // 1.0f}.
      lftArray[i] += (float) Math.min(0, rghtArray[i]);
    }
  }

  @Override
  public void minus(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Subtraction happens in float after the int is converted, so the same rounding for ints
      // above 2^24 applies as in plus.
      lftArray[i] -= rghtArray[i];
    }
  }

  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Positive right values are subtracted and negatives are skipped: left 5.0f with right 2
      // gives 3.0f, with right -2 it stays 5.0f.
      lftArray[i] -= (float) Math.max(0, rghtArray[i]);
    }
  }

  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Subtracting a non-positive value never lowers the entry: left 1.0f with right -3 becomes
      // 4.0f.
      lftArray[i] -= (float) Math.min(0, rghtArray[i]);
    }
  }

  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Each stored value is the float nearest to the int, and the previous left value is
      // discarded.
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
    // Only applyAsFloat among the operator forms does work for this pairing; the int, long and
    // double forms throw.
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
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Each index goes through applyOperation, which reads and replaces one left element per
      // call.
      applyOperation(i, operator, rghtArray, lftArray);
    }
  }

  public static void applyOperation(final int i, final FloatBinaryOperator operator, final int[] rghtArray, final float[] lftArray) {
    // The operator receives the left float first and the right int, converted to float, second:
    // with (a, b) -> a * b, left 2.5f and right 3 store 7.5f.
    lftArray[i] = operator.applyAsFloat(lftArray[i], rghtArray[i]);
  }
}
