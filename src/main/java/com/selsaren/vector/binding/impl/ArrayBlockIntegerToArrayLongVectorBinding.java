/*
 * Combines a right-hand block vector of ints into a left-hand ArrayLongVector in place, element by
 * element, widening each int to long. Every operation casts both arguments and calls the left's
 * checkIndex with the right's size. It then gets a block and position pair from the right that
 * ABlockVector.validateBlock accepts, turns the position into an int offset with getBlockPosition,
 * and walks the left's backing long array from index 0. applyAsLong makes one read and hands off
 * to slowApplyAsLong when it fails; applyOperation holds the per-element step both share. The int,
 * double and float apply variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayBlockIntegerToArrayLongVectorBinding extends AVectorBinding {

  /**
   * Left index i pairs with right block offset rghtBlockAddr + i, so only the first size() entries
   * of the left change and any further entries keep their values.
   */
  @Override
  public void plus(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    // Runs before the right's block is read and before any write, so whatever it rejects leaves
    // the left array unchanged.
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // The first pair comes from the plain getters. Only when validateBlock rejects it does the
    // loop re-read both through the volatile getters, repeating with no bound or pause until a
    // pair passes. Block and position are reassigned together, so the offset below always comes
    // from the same pair as the block that is read.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    // Converts the long position into the int offset where this vector's elements start inside the
    // block.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // The addition is done in long arithmetic: left 3_000_000_000 plus right 2_000_000_000 gives
      // 5_000_000_000, with no int wraparound.
      lftArray[i] = lftArray[i]  + (long) rghtBlock.readInt(rghtBlockAddr + i);
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // Negative right values contribute 0: with right elements 4 and -5, left values 10 and 10
      // become 14 and 10.
      lftArray[i] = lftArray[i]  +  (long) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // Only negative right values count: right 4 and -5 turn left 10 and 10 into 10 and 5.
      lftArray[i] = lftArray[i]  +  (long) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // The right value fits in an int, so a difference only wraps when the left value is already
      // within int range of the long limits.
      lftArray[i] = lftArray[i]  - (long) rghtBlock.readInt(rghtBlockAddr + i);
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // Right -5 is clamped to 0, so left 10 stays 10; right 4 makes it 6.
      lftArray[i] = lftArray[i]  -  (long) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // Subtracting min(0, v) adds the magnitude of negative values: right -5 turns left 10 into
      // 15, while right 4 leaves it at 10.
      lftArray[i] = lftArray[i]  -  (long) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // Overwrites rather than accumulates; the implicit int-to-long widening is exact, so -7
      // becomes -7L.
      lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
    }
  }

  /**
   * Returns false for any pair without reading either vector.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    // Only long operators are handled for this pairing; the int, double and float variants throw
    // UnsupportedOperationException naming the concrete class.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // Fast path: the block and position are read once, and if validation fails the whole call goes
    // to slowApplyAsLong. That method repeats the casts and the range check before waiting for a
    // valid pair.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsLong(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      // The operator receives the left long first and the widened right int second, so with (a, b)
      // -> a - b the left ends as left minus right.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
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

  /**
   * Same traversal as applyAsLong, but on a failed first read it spins on the volatile getters
   * instead of returning, and only reaches the loop once a valid pair is seen.
   */
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();


    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
    }

  }

  /**
   * Updates one left slot in place: it reads left index i and right offset rghtBlockAddr + i, then
   * stores the operator's result back at i. It is static and does no range or validity checks of
   * its own, so the caller must supply an offset from a validated pair.
   */
  public static void applyOperation(int i, LongBinaryOperator operator, ArrayIntegerVector rghtBlock,
                                    int rghtBlockAddr, long[] lftArray) {
    lftArray[i] = operator
        .applyAsLong(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
  }
}
