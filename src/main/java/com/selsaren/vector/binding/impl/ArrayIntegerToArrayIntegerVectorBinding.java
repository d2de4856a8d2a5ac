/*
 * Applies elementwise operations in place between two vectors of int values, where right updates
 * left. Each implemented method casts both vectors and passes the right size to the left vector's
 * checkIndex. It then loops from index 0 up to that size over both underlying arrays, writing into
 * the left array, except equals, which only reads. All arithmetic stays in int, so sums and
 * differences wrap on overflow instead of failing. Of the operator-based methods only applyAsInt
 * is implemented; the long, double and float forms throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of elementwize operations for an {@link ArrayIntegerVector} and an
 * {@link ArrayIntegerVector}.
 *
 */
public class ArrayIntegerToArrayIntegerVectorBinding extends AVectorBinding {

  @Override
  public void plus(final IVector left, final IVector right) {
    // Both arguments must be int array vectors or the cast throws ClassCastException; the same
    // setup opens each implemented method below.
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    // Runs before any write with the right length, so the left vector is checked against the range
    // the loop covers; left entries beyond it stay unchanged.
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // int addition wraps on overflow: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE, with no
      // exception.
      lftArray[i] += rghtArray[i];
    }
  }

  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Negative right values count as zero: left {1, 1} with right {-3, 4} becomes {1, 5}.
      lftArray[i] += Math.max(0, rghtArray[i]);
    }
  }

  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Only negative right values are added: right {-3, 4} turns left {1, 1} into {-2, 1}.
      lftArray[i] += Math.min(0, rghtArray[i]);
    }
  }

  @Override
  public void minus(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Wraps like plus: Integer.MIN_VALUE minus 1 stores Integer.MAX_VALUE.
      lftArray[i] -= rghtArray[i];
    }
  }

  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Positive right values are subtracted and negatives skipped: left 5 with right 2 gives 3,
      // with right -2 it stays 5.
      lftArray[i] -= Math.max(0, rghtArray[i]);
    }
  }

  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Subtracting a negative raises the entry, left 1 with right -3 giving 4; subtracting
      // Integer.MIN_VALUE wraps, so 0 becomes Integer.MIN_VALUE.
      lftArray[i] -= Math.min(0, rghtArray[i]);
    }
  }

  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Plain overwrite of the first right-size entries; later left entries keep their values.
      lftArray[i] = rghtArray[i];
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    // Sizes are compared through the interface before any cast, so vectors of different lengths
    // are unequal even when one is a prefix of the other.
    if (right.size() != left.size()) {
      return false;
    }
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    // With sizes already equal, the check covers the same range the loop reads.
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Stops at the first differing index; two empty vectors skip the loop and count as equal.
      if (rghtArray[i] != lftArray[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    final ArrayIntegerVector lft = (ArrayIntegerVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    final int[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Each index goes through applyOperation, which reads and replaces one left element per
      // call.
      applyOperation(i, operator, rghtArray, lftArray);
    }
  }

  @Override
  public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
    // Only applyAsInt among the operator forms does work for this pairing; the long, double and
    // float forms throw.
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
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  public static void applyOperation(final int i, final IntBinaryOperator operator, final int[] rghtArray, final int[] lftArray) {
    // The operator receives the left value first and the right value second: with (a, b) -> a - b,
    // left 5 and right 2 store 3.
    lftArray[i] = operator.applyAsInt(lftArray[i], rghtArray[i]);
  }
}
