/*
 * Combines a long vector held in a buffer-backed block (the right argument) into an
 * ArrayLongVector (the left argument) in place, element by element, over the first right.size()
 * elements. Each operation acquires a fence from the parent binding and casts both arguments. It
 * then reads the right block and its position, and if validateBlock rejects that pair it re-reads
 * both until the pair is accepted. The position becomes an int address, and element i is read at
 * that address plus i into left's backing array. A non-null fence is released in a finally block,
 * so early returns and exceptions still release it.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * @see BufferLongVectorBlock on the right side
 * @see ArrayLongVector on the left side
 */
public class BufferLongToArrayLongVectorBinding extends AVectorBinding {

  /**
   * Adds right into left in place: left[i] += right[i] for i below right.size(). Any elements of
   * left beyond that length are untouched, and long overflow wraps silently.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // May return null; only a non-null fence is released in the finally block.
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      // Checks left's range against right's length before any element of left is written.
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // The plain getters are tried first; if that block/position pair fails validation, the loop
      // spins on the volatile getters with no bound or back-off until a pair passes, so it can
      // block if validation never succeeds.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      // Converts the long vector position into the int address of element 0 inside the block;
      // element i is read at this address plus i.
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] += rghtBlock.readLong(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right element, since Math.max(0, v) turns negatives into
   * 0. With left [5, 5] and right [3, -2], left becomes [8, 5].
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] += Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right element, since Math.min(0, v) turns positives into
   * 0. With left [5, 5] and right [3, -2], left becomes [5, 3].
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] += Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts right from left in place over right's length; long underflow wraps silently.
   */
  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] -= rghtBlock.readLong(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right elements. With left [5, 5] and right [3, -2], left becomes [2,
   * 5].
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] -= Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only negative right elements, so their magnitude is added. With left [5, 5] and
   * right [3, -2], left becomes [5, 7].
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] -= Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first right.size() elements of left with right's values; the rest of left keeps
   * its old contents.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Returns true only when both sizes match and every element is equal. It stops at the first
   * mismatch.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      // Unlike the other operations, this requires equal sizes, so a longer left is not treated as
      // a match. The check runs after the fence is acquired, so this return still goes through the
      // finally block.
      if (right.size() != left.size()) {
        return false;
      }
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // With left [1, 2] and right [1, 3], index 0 matches and index 1 returns false.
        if (rghtBlock.readLong(rghtBlockAddr + i) != lftArray[i]) {
          return false;
        }
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
    // Reached only when no element differed, including when both vectors are empty.
    return true;
  }

  /**
   * The int variant is not implemented here and always throws UnsupportedOperationException.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Applies operator(left[i], right[i]) and stores the result in left[i]. On a pair that passes
   * validation on the first try, the work stays inline; otherwise it is handed to slowApplyAsLong.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Instead of spinning here, the work is delegated. slowApplyAsLong acquires its own fence
      // while this one is still held. This fence is released by the finally block after the
      // return.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        slowApplyAsLong(left, right, operator);
        return;
      }
      // Reached only when the first block/position pair passed validation.
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * The double variant always throws UnsupportedOperationException.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * The float variant always throws UnsupportedOperationException.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Repeats the casts, range check and reads from scratch, then spins on the volatile getters
   * until validateBlock accepts a pair. It can be overridden to change how the slow path behaves.
   */
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      ArrayLongVector lft = (ArrayLongVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
          /* empty */
        }
      }
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Shared by both apply paths. The left element is the operator's first argument and the right
   * element is the second. It does no bounds or validity checks of its own, so callers must
   * validate the block and check left's range first.
   */
  public static void applyOperation(int i, LongBinaryOperator operator,
    BufferLongVectorBlock rghtBlock, int rghtBlockAddr, long[] lftArray) {
    // With the operator (a, b) -> a * b, left[i] = 4 and right[i] = 3, left[i] becomes 12.
    lftArray[i] = operator.applyAsLong(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
  }
}
