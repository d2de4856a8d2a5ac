/*
 * Applies a double array vector, element by element, onto a buffer-backed double block vector that
 * is the left operand, for adding, subtracting, copying, comparing and custom double mapping. Each
 * operation follows the same path. It casts both operands, range-checks the left vector against
 * the right operand's length and reads the left's block and position. It then re-reads both
 * through the volatile getters until ABlockVector.validateBlock accepts the pair, turns the
 * position into an int offset inside the block and walks the right array from index 0. The int,
 * long and float mappings are not supported.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * A vector binder that applies a double array vector argument to a BufferDoubleVector left operand.
 */
public class ArrayDoubleToBufferDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the matching left element in place; right index i lands at block
   * offset lftBlockAddr + i.
   */
  @Override
  public void plus(IVector left, IVector right) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    // The cast is unchecked, so a left vector whose block is not a BufferDoubleVectorBlock fails
    // only when the block is used, not here.
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    // The range check covers offsets 0 up to the right operand's length, so it runs before any
    // block access and before any partial update.
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // The first block and position come from plain reads; only when validateBlock rejects that
    // pair does the loop re-read both through the volatile getters. It keeps doing so until a
    // matching pair is seen, with no limit on retries.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    // The long vector position is reduced to an int offset inside the current block, and every
    // element address below is that offset plus the loop index.
    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
    }
  }

  /**
   * Adds only the positive part of each right element, because Math.max(0d, x) turns negatives
   * into 0; for example, right values 2 and -3 add 2 and 0.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addDouble(lftBlockAddr + i, Math.max(0d, rghtArray[i]));
    }
  }

  /**
   * Adds only the negative part of each right element; for example, right values 2 and -3 add 0
   * and -3, leaving positive inputs with no effect.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addDouble(lftBlockAddr + i, Math.min(0d, rghtArray[i]));
    }
  }

  /**
   * Subtracts by adding the negated right element through addDouble, so the block needs no
   * separate subtract call.
   */
  @Override
  public void minus(IVector left, IVector right) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
    }
  }

  /**
   * Subtracts only positive right values; for example, x = 5 adds -5, while x = -4 gives
   * -Math.max(0, -4) = -0.0, which leaves the left value unchanged.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {

      lftBlock.addDouble(lftBlockAddr + i, -Math.max(0d, rghtArray[i]));
    }
  }

  /**
   * Subtracts only negative right values, which raises the left value; for example, x = -4 adds 4,
   * while x = 5 adds -0.0 and changes nothing.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {

      lftBlock.addDouble(lftBlockAddr + i, -Math.min(0d, rghtArray[i]));
    }
  }

  /**
   * Overwrites left elements with the right ones via writeDouble instead of addDouble; left
   * elements past the right operand's length are untouched.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
    }
  }

  /**
   * Sizes are compared before the casts, so operands of different length return false without
   * being cast or range-checked.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    if (right.size() != left.size()) {
      return false;
    }
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Comparing bit patterns from Double.doubleToLongBits makes any two NaN values equal, and it
      // treats 0.0 and -0.0 as different, unlike ==.
      if (Double.doubleToLongBits(rghtArray[i]) != Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
        return false;
      }
    }
    return true;
  }

  /* Element-wise mapping functions */

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    // Only double mapping is implemented for this binding; this and the long and float variants
    // throw at once and name the concrete class.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Combines each left element with the matching right element through the operator and stores the
   * result back in the left block.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Instead of retrying inline, a rejected block and position pair hands the whole operation to
    // slowApplyAsDouble, which repeats the cast, the range check and the reads before looping.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Slow path for applyAsDouble: it starts over from plain reads, then spins on the volatile
   * getters until validateBlock accepts the pair, and then runs the same per-element
   * applyOperation loop.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    ArrayDoubleVector rght = (ArrayDoubleVector) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    double[] rghtArray = rght.getUnderlying();

    int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
    }
  }

  /**
   * Static helper shared by both mapping paths, so the fast and slow loops apply each element in
   * exactly the same way.
   */
  public static void applyOperation(
      int i,
      DoubleBinaryOperator operator,
      double[] rghtArray,
      BufferDoubleVectorBlock lftBlock,
      int lftBlockAddr) {
    // The current left element is the operator's first argument and the right element its second;
    // for example, with (a, b) -> a * b, left 2.0 and right 3.0 store 6.0 at that offset.
    lftBlock.writeDouble(
        lftBlockAddr + i,
        operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtArray[i]));
  }
}
