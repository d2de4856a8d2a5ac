/*
 * Combines a vector of ints held in raw memory into a vector of longs held in raw memory, element
 * by element, and writes each result back into the left (long) vector while the right (int) vector
 * is only read. Each implemented operation takes the same path. It acquires a fence, casts both
 * arguments to block vectors and checks left against right's length. It then takes a
 * block/position snapshot of each vector that passes validateBlock, turns both into raw addresses,
 * and walks right in 4-byte steps and left in 8-byte steps, four elements per pass and then one at
 * a time. The int, double and float apply variants throw instead.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every method expects left to be an IBlockVector over DirectLongVectorBlock and right one over
 * DirectIntegerVectorBlock; the element count always comes from right.
 */
public class DirectIntegerToDirectLongVectorBinding extends AVectorBinding {


  /**
   * Adds each int of right, widened to long, onto the matching long of left for right's length of
   * elements; long sums wrap silently on overflow, e.g. Long.MAX_VALUE plus 1 becomes
   * Long.MIN_VALUE.
   */
  @Override public void plus(IVector left, IVector right) {
    // acquireFence may return null, so the finally block releases only a non-null fence; the
    // release also runs when a cast or the index check below throws, because both sit inside the
    // try.
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      // Left must accept right's length from index 0, because the loops below write that many
      // longs into left's memory with no further checks; any left elements past that count stay
      // untouched.
      lft.checkIndex(0, rghtLen);
      // The plain getters are tried first, and the volatile getters are used only if that block
      // and position fail validateBlock as a pair.
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // Re-read block and position until they form a consistent pair
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      // Left gets the same snapshot treatment, after right; each retry loop spins with no bound
      // until its pair validates.
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // Shift 2 matches 4-byte ints on the right and shift 3 matches 8-byte longs on the left; the
      // two addresses then advance at a 1:2 byte ratio, so element i of right always meets element
      // i of left.
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      // maxPos bounds the whole walk over right's bytes and maxUnroll bounds the part done four
      // elements at a time with a 16-byte stride. Example: if right starts at address A with 10
      // elements, maxUnroll comes out at A+32 and maxPos at A+40, then the unrolled loop runs
      // twice for elements 0 to 7 and the tail loop handles 8 and 9.
      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      // Each pass handles four elements: int offsets 0, 4, 8 and 12 pair with long offsets 0, 8,
      // 16 and 24.
      while (rghtPos < maxUnroll) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + UNSAFE.getInt(rghtPos));
        UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) + UNSAFE.getInt(rghtPos + 4L));
        UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) + UNSAFE.getInt(rghtPos + 8L));
        UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) + UNSAFE.getInt(rghtPos + 12L));
        rghtPos += 16L;
        lftPos += 32L;
      }
      // Finishes whatever lies between the point where the unrolled loop stopped and maxPos, one
      // element per pass.
      while (rghtPos < maxPos) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + (long) UNSAFE.getInt(rghtPos));
        rghtPos += 4L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Same walk as plus, but each right value goes through Math.max(0, v) first, so only positive
   * ints are added; for right values 3, -4 and 0, left grows by 3, 0 and 0.
   */
  @Override public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      while (rghtPos < maxUnroll) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
        UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) + Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
        UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) + Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
        UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) + Math.max(0, UNSAFE.getInt(rghtPos + 12L)));
        rghtPos += 16L;
        lftPos += 32L;
      }
      while (rghtPos < maxPos) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + (long) Math.max(0, UNSAFE.getInt(rghtPos)));
        rghtPos += 4L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Adds only the negative right values through Math.min(0, v), so each left element can only stay
   * or shrink; right values 3 and -4 change left by 0 and -4.
   */
  @Override public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      while (rghtPos < maxUnroll) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
        UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) + Math.min(0, UNSAFE.getInt(rghtPos + 4L)));
        UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) + Math.min(0, UNSAFE.getInt(rghtPos + 8L)));
        UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) + Math.min(0, UNSAFE.getInt(rghtPos + 12L)));
        rghtPos += 16L;
        lftPos += 32L;
      }
      while (rghtPos < maxPos) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + (long) Math.min(0, UNSAFE.getInt(rghtPos)));
        rghtPos += 4L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Subtracts each widened right int from the matching left long; as in plus, the long result
   * wraps on overflow.
   */
  @Override public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      while (rghtPos < maxUnroll) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - UNSAFE.getInt(rghtPos));
        UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) - UNSAFE.getInt(rghtPos + 4L));
        UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) - UNSAFE.getInt(rghtPos + 8L));
        UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) - UNSAFE.getInt(rghtPos + 12L));
        rghtPos += 16L;
        lftPos += 32L;
      }
      while (rghtPos < maxPos) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - (long) UNSAFE.getInt(rghtPos));
        rghtPos += 4L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Subtracts only positive right values, since Math.max(0, v) turns negatives into zero; right
   * values 7 and -2 lower left by 7 and 0.
   */
  @Override public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      while (rghtPos < maxUnroll) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
        UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) - Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
        UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) - Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
        UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) - Math.max(0, UNSAFE.getInt(rghtPos + 12L)));
        rghtPos += 16L;
        lftPos += 32L;
      }
      while (rghtPos < maxPos) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - (long) Math.max(0, UNSAFE.getInt(rghtPos)));
        rghtPos += 4L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Subtracting Math.min(0, v) adds the magnitude of each negative right value and ignores the
   * rest: a right value of -5 raises left by 5, while 5 leaves it unchanged.
   */
  @Override public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      while (rghtPos < maxUnroll) {
        // The int from Math.min is widened to long before the subtraction, so Integer.MIN_VALUE
        // raises left by 2147483648 rather than overflowing at int width.
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
        UNSAFE.putLong(lftPos + 8L, UNSAFE.getLong(lftPos + 8L) - Math.min(0, UNSAFE.getInt(rghtPos + 4L)));
        UNSAFE.putLong(lftPos + 16L, UNSAFE.getLong(lftPos + 16L) - Math.min(0, UNSAFE.getInt(rghtPos + 8L)));
        UNSAFE.putLong(lftPos + 24L, UNSAFE.getLong(lftPos + 24L) - Math.min(0, UNSAFE.getInt(rghtPos + 12L)));
        rghtPos += 16L;
        lftPos += 32L;
      }
      while (rghtPos < maxPos) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - (long) Math.min(0, UNSAFE.getInt(rghtPos)));
        rghtPos += 4L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Overwrites left's first elements with right's ints widened to long, without reading left; sign
   * extension keeps negatives, so -1 is stored as -1L, not 4294967295.
   */
  @Override public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      while (rghtPos < maxUnroll) {
        UNSAFE.putLong(lftPos, UNSAFE.getInt(rghtPos));
        UNSAFE.putLong(lftPos + 8L, UNSAFE.getInt(rghtPos + 4L));
        UNSAFE.putLong(lftPos + 16L, UNSAFE.getInt(rghtPos + 8L));
        UNSAFE.putLong(lftPos + 24L, UNSAFE.getInt(rghtPos + 12L));
        rghtPos += 16L;
        lftPos += 32L;
      }
      while (rghtPos < maxPos) {
        UNSAFE.putLong(lftPos, UNSAFE.getInt(rghtPos));
        rghtPos += 4L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Returns false for any pair without reading either vector or acquiring a fence.
   */
  @Override public boolean equals(IVector left, IVector right) {
    return false;
  }


  /**
   * Always throws UnsupportedOperationException naming the runtime class, before touching either
   * vector or acquiring a fence.
   */
  @Override public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }


  /**
   * Calls operator.applyAsLong(leftValue, widened rightValue) for each element and stores the
   * result in left. Unlike the arithmetic methods it does not spin on an inconsistent snapshot; it
   * hands the whole call to slowApplyAsLong, which starts over from the size and index check.
   */
  @Override public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // The return still runs the finally block below, so this fence is released only after
        // slowApplyAsLong has acquired and released its own.
        slowApplyAsLong(left, right, operator);
        return;
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // Right has already validated here, but the fallback rereads both vectors from scratch
      // rather than reusing this snapshot.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsLong(left, right, operator);
        return;
      }
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      // Each pass hands four element pairs to applyOperation, so operator is called once per
      // element in ascending address order, which matters if it keeps state.
      while (rghtPos < maxUnroll) {
        applyOperation(operator, rghtPos, lftPos);
        applyOperation(operator, rghtPos + 4, lftPos + 8);
        applyOperation(operator, rghtPos + 8, lftPos + 16);
        applyOperation(operator, rghtPos + 12, lftPos + 24);
        rghtPos += 16;
        lftPos += 32;

      }
      // doRemains is called only when maxPos and maxUnroll differ; because its loop tests rghtPos
      // < maxPos, it makes no calls if rghtPos has already reached maxPos.
      if (maxPos != maxUnroll) {
        doRemains(operator, rghtPos, lftPos, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Always throws UnsupportedOperationException naming the runtime class, leaving both vectors
   * unread.
   */
  @Override public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }


  /**
   * Always throws UnsupportedOperationException naming the runtime class, leaving both vectors
   * unread.
   */
  @Override public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
            "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fallback for applyAsLong with the same element loop, but with its own fence and the
   * spin-until-valid snapshot used by the arithmetic methods, so it never delegates again.
   */
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      // As in the other methods, shift 2 addresses 4-byte ints and shift 3 addresses 8-byte longs.
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

      // The operator sees elements in the same order as on the fast path, so either path gives the
      // same result for a given snapshot.
      while (rghtPos < maxUnroll) {
        applyOperation(operator, rghtPos, lftPos);
        applyOperation(operator, rghtPos + 4, lftPos + 8);
        applyOperation(operator, rghtPos + 8, lftPos + 16);
        applyOperation(operator, rghtPos + 12, lftPos + 24);
        rghtPos += 16;
        lftPos += 32;
      }
      if (maxPos != maxUnroll) {
        doRemains(operator, rghtPos, lftPos, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Reads the long at lftPos and the int at rghtPos and passes them to operator in that order,
   * left first and right widened to long. It writes the result back to lftPos. Both arguments are
   * raw addresses used as given.
   */
  public static void applyOperation(final LongBinaryOperator operator, final long rghtPos, final long lftPos) {
    UNSAFE.putLong(lftPos, operator.applyAsLong(UNSAFE.getLong(lftPos), UNSAFE.getInt(rghtPos)));
  }

  /**
   * Applies operator to one element per pass from rghtPos up to maxPos, stepping 4 bytes on the
   * int side and 8 on the long side. The positions are local copies, so the caller's values don't
   * move, and a rghtPos at or past maxPos makes no calls.
   */
  public static void doRemains(final LongBinaryOperator operator, long rghtPos, long lftPos, final long maxPos) {
    while (rghtPos < maxPos) {
      applyOperation(operator, rghtPos, lftPos);
      rghtPos += 4;
      lftPos += 8;
    }
  }


}
