/*
 * Combines a right-hand block vector of ints into a left-hand block vector backed by
 * BufferDoubleVectorBlock, element by element, converting each int to double. Each operation
 * validates the right's block and position pair through ABlockVector.validateBlock, then
 * separately the left's, and turns both positions into int offsets with getBlockPosition. Element
 * i of the right, at rghtBlockAddr + i, meets the left at lftBlockAddr + i. The add and subtract
 * variants pass a converted, possibly clamped or negated value to addDouble, while copyFrom uses
 * writeDouble. applyAsDouble reads, applies and writes through applyOperation, falling back to
 * slowApplyAsDouble when the first read of either side fails.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayBlockIntegerToBufferDoubleVectorBinding extends AVectorBinding {

  /**
   * The two sides are settled one after the other, right first and then left, and each waits only
   * on its own pair.
   */
  @Override
  public void plus(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    // Called on the left with the right's size before either block is read or written, so whatever
    // it rejects leaves the left untouched.
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // When the plain getters give a pair validateBlock rejects, the loop re-reads block and
    // position together through the volatile getters until one passes. It has no bound and no
    // pause, so the thread spins for as long as validation keeps failing.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // The left is a block vector too, so its block and position get the same treatment; the left
    // offset computed below then belongs to the block that is written.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    // The left offset is derived from the left's own position, independent of the right's, so the
    // two vectors need not start at the same place within their blocks.
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // Every int converts to double exactly, so 16_777_217 arrives unchanged, although a float
      // could not hold it.
      lftBlock.addDouble(lftBlockAddr + i, (double) rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // Negatives contribute 0.0: right -3 adds nothing, right 4 adds 4.0.
      lftBlock.addDouble(lftBlockAddr + i, (double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // Only negatives pass through: right -3 adds -3.0, right 4 adds 0.0.
      lftBlock.addDouble(lftBlockAddr + i, (double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // Subtraction is expressed as handing the negated int to addDouble, the same call plus uses:
      // right 7 adds -7.0.
      lftBlock.addDouble(lftBlockAddr + i, (double) -rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // Right 4 adds -4.0 and right -3 adds 0.0, so only positive values are taken away.
      lftBlock.addDouble(lftBlockAddr + i, (double) -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }


    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // Negating min(0, v) turns negatives into additions: right -3 adds 3.0, right 4 adds 0.0.
      lftBlock.addDouble(lftBlockAddr + i, (double) -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // writeDouble replaces the left slot instead of accumulating into it, so earlier left
      // contents in the first size() slots are lost.
      lftBlock.writeDouble(lftBlockAddr + i, (double) rghtBlock.readInt(rghtBlockAddr + i));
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
    // Only double operators are handled for this pairing; the int, long and float variants throw
    // UnsupportedOperationException naming the concrete class.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // If the right's first read fails validation, the whole call restarts in slowApplyAsDouble.
    // That method repeats the casts and range check and then waits for valid pairs on both sides.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      // The same holds for the left. Any right pair already accepted here is dropped, and the slow
      // path reads it again from scratch.
      slowApplyAsDouble(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      // The operator gets the left double first and the right int converted to double second; with
      // (a, b) -> a * b, left 2.5 and right 4 store 10.0.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }

  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Same traversal as applyAsDouble, but each side spins on its volatile getters until valid
   * instead of returning. The loop therefore runs only once both pairs have passed.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }

  }

  /**
   * Updates one left slot in place: it reads the double at lftBlockAddr + i and the int at
   * rghtBlockAddr + i, then writes the operator's result back to the same left slot. It is static
   * and does no checks, so both offsets must come from validated pairs.
   */
  public static void applyOperation(int i, DoubleBinaryOperator operator, ArrayIntegerVector rghtBlock,
                                    int rghtBlockAddr, BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
    lftBlock.writeDouble(lftBlockAddr + i, operator
        .applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
  }
}
