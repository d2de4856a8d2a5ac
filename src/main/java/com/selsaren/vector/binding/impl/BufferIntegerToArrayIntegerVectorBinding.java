/*
 * Adds, subtracts, copies, compares or combines a block-backed int vector (the right operand) into
 * an int-array vector (the left operand), in place and element by element. Each operation runs
 * inside a fence from acquireFence, which finally hands back only when it is non-null. Each one
 * casts its operands and takes the length from the right vector. It then reads the right block and
 * position with plain reads and, if validateBlock rejects that pair, re-reads them with volatile
 * reads until a pair passes. Elements are read with readInt at the block address plus the index
 * and written straight into the left vector's underlying array; the long, double and float apply
 * variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class BufferIntegerToArrayIntegerVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the left element at the same index, using int arithmetic that
   * wraps: left Integer.MAX_VALUE plus right 1 stores Integer.MIN_VALUE.
   */
  @Override
  public void plus(IVector left, IVector right) {
    final Object fence = this.acquireFence();
    try {

      // A right operand that is not an IBlockVector, or a left one that is not an
      // ArrayIntegerVector, fails here with ClassCastException before anything is written. The
      // block type parameter is not checked at runtime, so a different block class fails only when
      // the result of getBlock is assigned.
      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

      // Only the right vector's size drives the loop. If the left underlying array is shorter than
      // rghtLen, the loop throws ArrayIndexOutOfBoundsException after the earlier elements have
      // already been changed.
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // validateBlock judges the block together with its position. When it rejects them, both are
      // re-read with volatile reads, with no retry limit, so this thread keeps looping while it
      // holds the fence until a pair passes.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      // getBlockPosition turns the long position into the int base address inside the block, and
      // element i is read at base plus i.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final int[] lftArray = lft.getUnderlying();

      // When rghtLen is 0 the body never runs and the left vector is unchanged.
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
   * Math.max(0, v) turns negative right values into 0: right {-3, 5} added to left {10, 10} gives
   * {10, 15}.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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

      final int[] lftArray = lft.getUnderlying();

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
   * Math.min(0, v) turns positive right values into 0: right {-3, 5} added to left {10, 10} gives
   * {7, 10}.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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

      final int[] lftArray = lft.getUnderlying();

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
   * Subtracts with wrapping int arithmetic: left Integer.MIN_VALUE minus right 1 stores
   * Integer.MAX_VALUE.
   */
  @Override
  public void minus(final IVector left, final IVector right) {

    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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

      final int[] lftArray = lft.getUnderlying();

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
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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

      final int[] lftArray = lft.getUnderlying();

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
   * Subtracting Math.min(0, v) raises the left value when the right value is negative: right {-3,
   * 5} taken from left {10, 10} gives {13, 10}.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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

      final int[] lftArray = lft.getUnderlying();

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
   * Overwrites the first rghtLen left elements and does not resize the left vector, so left
   * elements past rghtLen keep their old values.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
      final int[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Returns true only when the sizes match and every index holds the same int. The early returns
   * inside try still run finally, so the fence is released on every path.
   */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Runs before the casts, so vectors of different sizes return false even if their types
      // would not cast.
      if (right.size() != left.size()) {
        return false;
      }

      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
      final int[] lftArray = lft.getUnderlying();

      for (int i = 0; i < rghtLen; i++) {
        if (rghtBlock.readInt(rghtBlockAddr + i) != lftArray[i]) {
          return false;
        }
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
    return true;
  }

  /**
   * Stores operator(left[i], right[i]) into each left slot. It does not retry the plain read in
   * place: a rejected block sends the whole call to slowApplyAsInt.
   */
  @Override
  public void applyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {

    final Object fence = this.acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Read from the vector in super optimized way, taking care of invalidation
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // if block is not valid, retry with volatile reads
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // slowApplyAsInt reads the size, block and position again from scratch, and it calls
        // acquireFence again while this call's fence is still held. This method releases its own
        // fence afterwards in finally.
        slowApplyAsInt(left, right, operator);
      } else {
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int[] lftArray = lft.getUnderlying();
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

  /**
   * Only int operators are supported for this pairing. The long, double and float variants throw
   * UnsupportedOperationException, and its message names the runtime class, which is the subclass
   * when one is used.
   */
  @Override
  public void applyAsLong(
      IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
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
   * Repeats the checks and the plain read, then retries with volatile reads until validateBlock
   * accepts the pair, and only then applies operator to every element from index 0 upward.
   */
  protected void slowApplyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {

    final Object fence = this.acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght =
          (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
      final int[] lftArray = lft.getUnderlying();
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
   * Applies operator to one pair, left value first and right value second, and stores the result
   * at index i. The fast loop and slowApplyAsInt both call it. For (a, b) -> a * b, left 4 and
   * right 3 store 12.
   */
  public static void applyOperation(
      final int i,
      final IntBinaryOperator operator,
      final BufferIntegerVectorBlock rghtBlock,
      final int rghtBlockAddr,
      final int[] lftArray) {
    lftArray[i] = operator.applyAsInt(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
  }
}
