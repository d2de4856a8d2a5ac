/*
 * Applies element-wise arithmetic, copying, equality checks and operator application between two
 * block vectors. The left vector is backed by buffer blocks and receives every result; the right
 * vector is backed by array blocks and supplies the values. Each method casts both arguments,
 * checks the left against the right's length, and gets a block and a position for each side. It
 * turns each position into an int offset inside its block and then walks the right's length one
 * index at a time. A block/position pair read through the plain getters is checked with
 * validateBlock. If the check fails, most methods re-read through the volatile getters until a
 * pair passes, while applyAsDouble hands the whole call to slowApplyAsDouble instead.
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
 * Binds a buffered double vector to an array based double vector with block format. operations are
 * optimized and performed block per block to improve efficiency whenever possible.
 *
 */
public class ArrayBlockDoubleToBufferDoubleVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // The casts check only the IBlockVector type, because the type arguments are erased. A vector
    // whose blocks are of another kind fails with a ClassCastException later, when getBlock's
    // result is assigned.
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    // The left vector is checked against the range 0 to rghtLen before any block is read, so the
    // loop below can index the left block for every position the right vector has.
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // The plain reads may give a block and a position that do not belong together. The loop
    // re-reads both through the volatile getters, always as a pair, until validateBlock accepts
    // them. It repeats with no limit, so a pair that never validates keeps the caller spinning
    // here.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // The left pair is fetched and validated on its own after the right pair, in the same way, so
    // the two sides may each retry a different number of times.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // The long positions become int offsets inside each block. From here on, element i of a vector
    // is read at its offset plus i.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Only the right vector's length is walked. Left elements past rghtLen keep their values, and
    // addDouble adds into the existing left value rather than replacing it.
    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // Only non-negative right values reach the left. A right value of 3.0 adds 3.0, while -2.5
      // becomes max(0, -2.5) = 0.0 and leaves the left element as it was.
      lftBlock.addDouble(lftBlockAddr + i, Math.max(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // This mirrors plusPositiveValues. A right value of -2.5 is added as -2.5, while 3.0 becomes
      // min(0, 3.0) = 0.0 and adds nothing.
      lftBlock.addDouble(lftBlockAddr + i, Math.min(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // Subtraction is done by adding the negated right value through the same addDouble, so a
      // left 5.0 and a right 2.0 give 3.0.
      lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // Only positive right values are subtracted. For a right value of 3.0, max gives 3.0 and its
      // negation adds -3.0. For -2.5, max gives 0.0, so nothing changes.
      lftBlock.addDouble(lftBlockAddr + i, -Math.max(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // Only negative right values are subtracted. A right value of -2.5 gives min = -2.5, and its
      // negation adds 2.5 to the left. A right value of 3.0 gives min = 0.0 and adds nothing.
      lftBlock.addDouble(lftBlockAddr + i, -Math.min(0d, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // Unlike the methods above, writeDouble replaces the left value. The first rghtLen left
      // elements end up equal to the right's elements.
      lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {

    // The sizes are compared before any cast or block access, so vectors of different lengths
    // return false at once. The checkIndex below then runs only when both lengths are equal.
    if (right.size() != left.size()) {
      return false;
    }

    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // Comparing the bit patterns from doubleToLongBits means two NaN values count as equal,
      // while 0.0 and -0.0 count as different. The loop stops at the first index that differs.
      if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i)) != Double
          .doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    // Only the double operator form is supported for this pairing. The int, long and float forms
    // throw UnsupportedOperationException.
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName()
    );
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName()
    );
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // This fast path reads each pair once with the plain getters. If the right pair fails
    // validation, the whole call is delegated and nothing has been written yet.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // If the left pair fails, the call is also delegated. slowApplyAsDouble repeats the casts, the
    // index check and the right pair's fetch from the start, so none of the work done here is
    // reused.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName()
    );
  }

  /**
   * This follows the same steps as applyAsDouble, but retries invalid pairs through the volatile
   * getters instead of giving up. Once both pairs validate, it applies the operator to each
   * element in the same way.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayDoubleVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // The retry loop repeats with no limit, just like the loops in the arithmetic methods.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /**
   * This reads the left element at lftBlockAddr + i and the right element at rghtBlockAddr + i,
   * and passes them to the operator in that order (left first). It then writes the result back
   * over the same left element. For example, with subtraction as the operator, a left 7.0 and a
   * right 2.0 store 5.0 in the left. The method does no bounds or validity checks of its own.
   */
  public static void applyOperation(
    int i,
    DoubleBinaryOperator operator,
    ArrayDoubleVector rghtBlock,
    int rghtBlockAddr,
    BufferDoubleVectorBlock lftBlock,
    int lftBlockAddr
  ) {
    lftBlock.writeDouble(
      lftBlockAddr + i,
      operator.applyAsDouble(
        lftBlock.readDouble(lftBlockAddr + i),
        rghtBlock.readDouble(rghtBlockAddr + i)
      )
    );
  }
}
