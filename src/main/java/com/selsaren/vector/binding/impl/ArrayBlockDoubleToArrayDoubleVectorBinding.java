/*
 * Applies element-wise arithmetic, copying, comparison and custom double operators from a block
 * vector of doubles onto a plain double-array vector, writing each result into the left vector's
 * backing array. Every operation follows the same steps. It casts both operands and calls the left
 * vector's checkIndex with the right vector's length. It then reads the right vector's block and
 * position as a pair that validateBlock must accept. Next it turns that position into an offset
 * inside the block. Finally it loops over the right vector's size. applyAsDouble and
 * slowApplyAsDouble share the per-element step in applyOperation, while the int, long and float
 * variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding applying the values of a block vector of doubles, stored in an
 * {@link com.selsaren.vector.array.impl.ArrayDoubleVector} block, onto an
 * {@link com.selsaren.vector.array.impl.ArrayDoubleVector}.
 *
 */
public class ArrayBlockDoubleToArrayDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the left element at the same index; the cast of right is unchecked,
   * so a right operand whose block is not an ArrayDoubleVector only fails later, when the block is
   * used.
   */
  @Override
  public void plus(IVector left, IVector right) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    // Every write below targets left indexes 0 to rghtLen - 1, so this check runs before any
    // element is touched.
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    // Block and position are read first through the plain getters; they are only usable together,
    // as one consistent pair.
    rghtPosition = rght.getPosition();

    // validateBlock decides whether this block and position belong together. When it rejects the
    // plain reads, both values are re-read through the volatile getters and checked again, with no
    // limit on the number of attempts.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // The long position is reduced to the int offset of this vector's first element inside the
    // shared block, so right element i is read at rghtBlockAddr + i.
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // Results go straight into the left vector's backing array rather than through its setters.
    double[] lftArray = lft.getUnderlying();

    // Only the first rghtLen left elements change; if the left vector is longer, its remaining
    // elements keep their values.
    for (int i = 0; i < rghtLen; i++) {
      lftArray[i] += rghtBlock.readDouble(rghtBlockAddr + i);
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Math.max with 0 drops negative values: a right of [3, -2] adds [3, 0]. A NaN value still
      // passes through and makes the sum NaN.
      lftArray[i] += Math.max(0, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Math.min with 0 keeps only negative values: a right of [3, -2] adds [0, -2].
      lftArray[i] += Math.min(0, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      lftArray[i] -= rghtBlock.readDouble(rghtBlockAddr + i);
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Only positive right values are subtracted: a left of [5, 5] and a right of [3, -2] become
      // [2, 5].
      lftArray[i] -= Math.max(0, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Subtracting the negative part raises the left value: a left of [5, 5] and a right of [3,
      // -2] become [5, 7].
      lftArray[i] -= Math.min(0, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Overwrites rather than accumulates, so earlier left contents at these indexes are lost.
      lftArray[i] = rghtBlock.readDouble(rghtBlockAddr + i);
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // A size mismatch returns false before the block is read, so the snapshot loop below only runs
    // for vectors of equal length.
    if (right.size() != left.size()) {
      return false;
    }
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Comparing bit patterns makes NaN equal to NaN and treats 0.0 and -0.0 as different, as
      // Double.equals does. The first mismatch ends the scan.
      if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i)) != Double.doubleToLongBits(lftArray[i])) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    // Only double operators are supported for this pairing, so the int variant always throws.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    // The long variant always throws, like the int and float ones.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    // The fast path tries the plain reads only once. On rejection it hands the whole call to
    // slowApplyAsDouble, which starts again from the cast and the index check, so no element has
    // been written yet.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Each index goes through applyOperation, which reads the right value at rghtBlockAddr + i
      // and stores the operator result at index i of the left array.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    // The float variant always throws, like the int and long ones.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fallback for applyAsDouble. It repeats the plain reads and, if they are still rejected, keeps
   * retrying with the volatile getters until validateBlock accepts the pair, then applies the
   * operator element by element.
   */
  protected void slowApplyAsDouble(
          IVector left,
          IVector right,
          DoubleBinaryOperator operator) {
    @SuppressWarnings("unchecked") // The caller of this method will make sure of it
    IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
    ArrayDoubleVector lft = (ArrayDoubleVector) left;
    int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    long rghtPosition;

    ArrayDoubleVector rghtBlock = rght.getBlock();
    rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    double[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
    }
  }

  /**
   * Apply the given operator on the left and right elements at the given index.
   * The result is then assigned in the left elements array.
   *
   * @param index The index on which the operation should be done
   * @param operator The operator to use.
   * @param rghtBlock The right elements
   * @param rghtBlockAddr The position of the right elements within their block
   * @param lftArray The "left" array
   */
  public static void applyOperation(
      final int index,
      final DoubleBinaryOperator operator,
      ArrayDoubleVector rghtBlock,
      int rghtBlockAddr,
      double[] lftArray) {
    // The left value is the operator's first argument and the right value its second: with (a, b)
    // -> a / b, a left of 6 and a right of 2 store 3. The caller must keep index + rghtBlockAddr
    // inside the block and index inside lftArray.
    lftArray[index] = operator.applyAsDouble(lftArray[index], rghtBlock.readDouble(rghtBlockAddr + index));
  }
}
