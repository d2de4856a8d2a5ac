/*
 * Adds, subtracts, copies or combines a block-backed int vector (the right operand) into a
 * long-array vector (the left operand), in place and element by element. Each int read with
 * readInt is widened to long before it reaches the left array or the operator, so results outside
 * the int range are kept exactly. Operations run inside a fence from acquireFence, which finally
 * releases only when it is non-null. Each one reads the right block and position with plain reads
 * first and falls back to volatile re-reads until validateBlock accepts the pair. Of the apply
 * variants, only the long one is implemented; the others throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class BufferIntegerToArrayLongVectorBinding extends AVectorBinding {

  /**
   * The int is widened before adding, so left 2147483647 plus right 1 stores 2147483648; only the
   * long range can wrap.
   */
  @Override
  public void plus(IVector left, IVector right) {
    final Object fence = this.acquireFence();
    try {

      // A right operand that is not an IBlockVector, or a left one that is not an ArrayLongVector,
      // throws ClassCastException here before any write.
      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      // Only the right size bounds the loop. A left array shorter than rghtLen throws
      // ArrayIndexOutOfBoundsException after the earlier slots have already been updated.
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // If the plain pair is rejected, both values are re-read with volatile reads, with no retry
      // limit, until validateBlock accepts them.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      // Int base address inside the block; element i is read at base plus i.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final long[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] += rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Negative right values count as 0: right {-3, 5} added to left {10, 10} gives {10, 15}.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      final int rightBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final long[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] += Math.max(0, rghtBlock.readInt(rightBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Positive right values count as 0: right {-3, 5} added to left {10, 10} gives {7, 10}.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      final int rightBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final long[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] += Math.min(0, rghtBlock.readInt(rightBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts in long arithmetic: left 0 minus right Integer.MIN_VALUE stores 2147483648 instead
   * of wrapping back to a negative value.
   */
  @Override
  public void minus(final IVector left, final IVector right) {

    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rightBlock = rght.getBlock();
      long rightPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
        do {
          rightBlock = rght.getBlockVolatile();
          rightPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rightBlock, rightPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rightPosition);

      final long[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= rightBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Only positive right values are subtracted: right {-3, 5} taken from left {10, 10} gives {10,
   * 5}.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      final int rightBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final long[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= Math.max(0, rghtBlock.readInt(rightBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * A negative right value raises the left one: right {-3, 5} taken from left {10, 10} gives {13,
   * 10}.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      final int rightBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final long[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= Math.min(0, rghtBlock.readInt(rightBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Each int is sign-extended into its long slot, so -1 stores -1L. Left elements past rghtLen
   * keep their old values.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final long[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  /**
   * Int operators are rejected for this pairing, as are double and float ones below; only
   * LongBinaryOperator is accepted.
   */
  @Override
  public void applyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Stores operator(left[i], right[i]) into each left slot, with the right int widened to long. A
   * rejected plain read sends the whole call to slowApplyAsLong instead of retrying here.
   */
  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    final Object fence = this.acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // if block is not valid, retry with volatile reads
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // slowApplyAsLong reads everything again and acquires a fence of its own while this call's
        // fence is still held, and this method releases its fence afterwards.
        slowApplyAsLong(left, right, operator);
      } else {
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();
        for (int i = 0; i < rghtLen; i++) {
          applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
        }
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Repeats the size check and the plain read, then retries with volatile reads until the pair
   * passes validateBlock, and only then runs operator over every index from 0 upward.
   */
  protected void slowApplyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    final Object fence = this.acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Applies operator to one pair, left value first and the widened right int second, storing the
   * result at index i. For (a, b) -> a * b, left 3000000000 and right 2 store 6000000000.
   */
  public static void applyOperation(
      final int i,
      final LongBinaryOperator operator,
      final BufferIntegerVectorBlock rghtBlock,
      final int rghtBlockAddr,
      final long[] lftArray) {
    lftArray[i] = operator.applyAsLong(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
  }
}
