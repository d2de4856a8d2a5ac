/*
 * Applies element-wise arithmetic from a right-hand block vector, whose longs are read straight
 * from memory with UNSAFE.getLong, into a left-hand block vector of doubles, updating the left
 * side in place. Every operation holds a fence from acquireFence for its whole run. It snapshots
 * each side's block and position, turns them into a starting byte address on the right and an
 * element offset on the left, then walks four elements per pass before a one-at-a-time tail. The
 * right vector's size sets how many elements are touched, and the left is range-checked against it
 * first. The static helpers applyOperation and doRemains carry the per-element step for the
 * operator-driven paths.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between:
 *
 *  * {@link ArrayDoubleVector}
 *
 *  * {@link com.selsaren.vector.direct.impl.DirectLongVector}
 */
public class DirectLongToArrayBlockDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right long to the matching left double and leaves the sum in the left vector. Java's
   * numeric promotion turns the long into a double, so magnitudes above 2^53 may round. Example:
   * left 1.5 and right 2 give 3.5.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // The fence spans the snapshot and every write, and finally releases it even when checkIndex
    // or a cast throws. A null fence means there is nothing to release.
    final Object fence = acquireFence();
    try {
      // Generics are erased, so these casts only check for IBlockVector. A block of the wrong type
      // surfaces as ClassCastException where getBlock's result is assigned below, still before any
      // memory is read.
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      // The right side's size alone decides the element count, and the left vector is asked to
      // check the range 0 to rghtLen before any read or write happens.
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // The block and position are first read without volatile semantics. Only if validateBlock
      // rejects that pair does the loop re-read both volatilely, and it keeps spinning until a
      // pair validates, with no limit on attempts.
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      // The left side gets the same snapshot-and-retry treatment after the right's, so both pairs
      // are settled before any address is computed from them.
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // rghtPos is a raw memory address for UNSAFE.getLong and advances 8 bytes per long, while i
      // counts left elements from lftBlockAddr. The two move in lockstep at 8 bytes to one index.
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      // maxPos bounds the whole range and maxUnroll the part covered by whole 32-byte passes of
      // four longs. For example, if the right starts at address A with 10 elements and these
      // return A+80 and A+64, two unrolled passes cover elements 0 to 7 and the tail loop covers 8
      // and 9.
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      // Each of the four writes touches only its own left index, so their order within a pass does
      // not change the result.
      while (rghtPos < maxUnroll) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
        lftBlock.writeDouble(
            lftBlockAddr + i + 1,
            lftBlock.readDouble(lftBlockAddr + i + 1) + UNSAFE.getLong(rghtPos + 8));
        lftBlock.writeDouble(
            lftBlockAddr + i + 2,
            lftBlock.readDouble(lftBlockAddr + i + 2) + UNSAFE.getLong(rghtPos + 16));
        lftBlock.writeDouble(
            lftBlockAddr + i + 3,
            lftBlock.readDouble(lftBlockAddr + i + 3) + UNSAFE.getLong(rghtPos + 24));

        rghtPos += 32;
        i += 4;
      }

      // Handles the elements left over after the last full pass. It does nothing when the unrolled
      // loop already stopped at maxPos.
      while (rghtPos < maxPos) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));

        rghtPos += 8;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Works like plus, but Math.max(0, x) turns negative right values into zero before adding, so
   * only positive longs raise the left. Example: left 4.0 with right -3 stays 4.0, and with right
   * 3 it becomes 7.0.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                + Math.max(0, UNSAFE.getLong(rghtPos)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 1,
            lftBlock.readDouble(lftBlockAddr + i + 1)
                + Math.max(0, UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 2,
            lftBlock.readDouble(lftBlockAddr + i + 2)
                + Math.max(0, UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 3,
            lftBlock.readDouble(lftBlockAddr + i + 3)
                + Math.max(0, UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }

      while (rghtPos < maxPos) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                + Math.max(0, UNSAFE.getLong(rghtPos)));

        rghtPos += 8;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Math.min(0, x) keeps only negative right values, and positives contribute zero. Example: left
   * 4.0 with right 3 stays 4.0, and with right -3 it becomes 1.0.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                + Math.min(0, UNSAFE.getLong(rghtPos)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 1,
            lftBlock.readDouble(lftBlockAddr + i + 1)
                + Math.min(0, UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 2,
            lftBlock.readDouble(lftBlockAddr + i + 2)
                + Math.min(0, UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 3,
            lftBlock.readDouble(lftBlockAddr + i + 3)
                + Math.min(0, UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }

      while (rghtPos < maxPos) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                + Math.min(0, UNSAFE.getLong(rghtPos)));

        rghtPos += 8;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each right long from the matching left double in place. Example: left 10.0 minus
   * right 4 gives 6.0.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
        lftBlock.writeDouble(
            lftBlockAddr + i + 1,
            lftBlock.readDouble(lftBlockAddr + i + 1) - UNSAFE.getLong(rghtPos + 8));
        lftBlock.writeDouble(
            lftBlockAddr + i + 2,
            lftBlock.readDouble(lftBlockAddr + i + 2) - UNSAFE.getLong(rghtPos + 16));
        lftBlock.writeDouble(
            lftBlockAddr + i + 3,
            lftBlock.readDouble(lftBlockAddr + i + 3) - UNSAFE.getLong(rghtPos + 24));

        rghtPos += 32;
        i += 4;
      }

      while (rghtPos < maxPos) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));

        rghtPos += 8;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right values and treats the rest as zero. Example: left 10.0 with
   * right 4 gives 6.0, and with right -4 it stays 10.0.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                - Math.max(0, UNSAFE.getLong(rghtPos)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 1,
            lftBlock.readDouble(lftBlockAddr + i + 1)
                - Math.max(0, UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 2,
            lftBlock.readDouble(lftBlockAddr + i + 2)
                - Math.max(0, UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 3,
            lftBlock.readDouble(lftBlockAddr + i + 3)
                - Math.max(0, UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }

      while (rghtPos < maxPos) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                - Math.max(0, UNSAFE.getLong(rghtPos)));

        rghtPos += 8;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts Math.min(0, x), so a negative right value increases the left. Example: left 10.0
   * with right -4 becomes 14.0, while right 4 leaves it at 10.0.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                - Math.min(0, UNSAFE.getLong(rghtPos)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 1,
            lftBlock.readDouble(lftBlockAddr + i + 1)
                - Math.min(0, UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 2,
            lftBlock.readDouble(lftBlockAddr + i + 2)
                - Math.min(0, UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeDouble(
            lftBlockAddr + i + 3,
            lftBlock.readDouble(lftBlockAddr + i + 3)
                - Math.min(0, UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }

      while (rghtPos < maxPos) {
        lftBlock.writeDouble(
            lftBlockAddr + i,
            lftBlock.readDouble(lftBlockAddr + i)
                - Math.min(0, UNSAFE.getLong(rghtPos)));

        rghtPos += 8;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites each left element in range with the right long at the same index and never reads
   * the old left value, so the prior contents of that range are lost.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
        lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getLong(rghtPos + 8));
        lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getLong(rghtPos + 16));
        lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getLong(rghtPos + 24));

        rghtPos += 32;
        i += 4;
      }

      while (rghtPos < maxPos) {
        lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getLong(rghtPos));

        rghtPos += 8;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  /**
   * Only the double form has a body for this pairing. The int, long and float forms throw
   * UnsupportedOperationException naming the runtime class.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Calls operator with the left element and the right long for each index and stores the result
   * in the left. Unlike the arithmetic methods, it does not spin on its first snapshot: if either
   * pair fails validateBlock, it hands the whole job to slowApplyAsDouble and returns. Example:
   * with (a, b) -> a * b, left 2.5 and right 4 give 10.0.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // slowApplyAsDouble takes its own fence and redoes the cast, size check and snapshot from
      // scratch. The fence taken here is still released by this method's finally after the return.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        slowApplyAsDouble(left, right, operator);
        return;
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsDouble(left, right, operator);
        return;
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        applyOperation(i + 1, operator, rghtPos + 8, lftBlock, lftBlockAddr);
        applyOperation(i + 2, operator, rghtPos + 16, lftBlock, lftBlockAddr);
        applyOperation(i + 3, operator, rghtPos + 24, lftBlock, lftBlockAddr);

        rghtPos += 32;
        i += 4;
      }

      // doRemains is skipped when there is no tail, that is, when the unrolled bound already
      // equals maxPos.
      if (maxPos != maxUnroll) {
        doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fallback for applyAsDouble that retries volatile reads until both pairs validate, then runs
   * the same four-wide pass and tail as the fast path. Because applyAsDouble calls it while still
   * holding its own fence, acquireFence is entered a second time, nested, within one call.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // Spins with no bound until the right block and position validate together.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
      int i = 0;

      while (rghtPos < maxUnroll) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        applyOperation(i + 1, operator, rghtPos + 8, lftBlock, lftBlockAddr);
        applyOperation(i + 2, operator, rghtPos + 16, lftBlock, lftBlockAddr);
        applyOperation(i + 3, operator, rghtPos + 24, lftBlock, lftBlockAddr);

        rghtPos += 32;
        i += 4;
      }

      if (maxPos != maxUnroll) {
        doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Reads the left element at lftBlockAddr + i and passes it as the first operand, with the right
   * long at rghtPos as the second, then writes the result back to the same left index. The long is
   * widened to double when passed. rghtPos must already be that element's address, which is why
   * callers add 8, 16 or 24 for the later lanes.
   */
  public static void applyOperation(int i, DoubleBinaryOperator operator, long rghtPos, ArrayDoubleVector lftBlock, int lftBlockAddr) {
    lftBlock.writeDouble(
            lftBlockAddr + i,
            operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getLong(rghtPos)));
  }

  /**
   * Processes one element per step from rghtPos up to but excluding maxPos, advancing 8 bytes and
   * one left index each time. rghtPos and i are parameters, so the caller's copies are not
   * advanced. If rghtPos is already at or past maxPos, nothing is written.
   */
  public static void doRemains(int i, DoubleBinaryOperator operator, long rghtPos, ArrayDoubleVector lftBlock, int lftBlockAddr, long maxPos) {
    while (rghtPos < maxPos) {
      applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);

      rghtPos += 8;
      i++;
    }
  }
}
