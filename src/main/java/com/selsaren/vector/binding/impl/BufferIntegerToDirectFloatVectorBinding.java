/*
 * Applies element-wise updates in place to a left vector of floats held in direct memory, using a
 * right vector of ints read from a buffer block. Each operation takes a fence, then reads the
 * block and position of both vectors, rereading through volatile getters until validateBlock
 * accepts each pair. It then finds the right vector's base index and the left vector's start
 * address. The left memory is walked with UNSAFE in four-float unrolled steps, followed by a
 * one-element tail. Among the apply methods, only the float variant does any work.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every method expects left to wrap a DirectFloatVectorBlock and right to wrap a
 * BufferIntegerVectorBlock. The raw casts only check IBlockVector, so a vector holding another
 * block type fails with ClassCastException when its block is assigned to the typed local.
 */
public class BufferIntegerToDirectFloatVectorBinding extends AVectorBinding {
  @Override
  public void plus(IVector left, IVector right) {
    // The fence is held for the whole update and released in finally, so it is freed even when
    // checkIndex or a memory access throws. A null fence means there is nothing to release.
    Object fence = acquireFence();

    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      // The loops write rghtLen floats into left starting at index 0, so left's range is checked
      // against the right length before any memory is touched.
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // If the plain reads fail validateBlock, the do-while rereads block and position together
      // through the volatile getters until they validate. The loop has no retry limit, and because
      // both values are reread on each pass, the accepted pair comes from the same round of reads.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      // The left vector is resolved the same way after the right one, so both are settled before
      // the first write.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // Right elements are addressed as this int base index plus the element counter i, while the
      // left side is addressed by raw byte address.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      // lftPos is the left start address. maxPos bounds the whole run, and maxUnroll bounds the
      // part done in steps of four floats (16 bytes).
      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      // i counts elements and is shared by both loops, so the tail resumes where the unrolled loop
      // stopped. For 6 elements, with maxUnroll 16 bytes and maxPos 24 bytes past the start, the
      // first loop runs once for elements 0 to 3, the tail handles 4 and 5, and i ends at 6.
      int i = 0;
      // Each pass updates the floats at byte offsets 0, 4, 8 and 12 from right elements i to i+3,
      // then moves lftPos on by 16 while i moves on by 4.
      for (; lftPos < maxUnroll; i += 4) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
        UNSAFE.putFloat(
                lftPos + 4,
                UNSAFE.getFloat(lftPos + 4) + rghtBlock.readInt(rghtBlockAddr + i + 1));
        UNSAFE.putFloat(
                lftPos + 8,
                UNSAFE.getFloat(lftPos + 8) + rghtBlock.readInt(rghtBlockAddr + i + 2));
        UNSAFE.putFloat(
                lftPos + 12,
                UNSAFE.getFloat(lftPos + 12) + rghtBlock.readInt(rghtBlockAddr + i + 3));

        lftPos += 16;
      }

      // The tail handles the elements the unrolled loop could not fit, one float (4 bytes) and one
      // right element per pass.
      for (; lftPos < maxPos; i += 1) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();

    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      // The clamp is applied to the int before it is widened to float for the addition.
      for (; lftPos < maxUnroll; i += 4) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putFloat(
                lftPos + 4,
                UNSAFE.getFloat(lftPos + 4)
                        + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putFloat(
                lftPos + 8,
                UNSAFE.getFloat(lftPos + 8)
                        + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putFloat(
                lftPos + 12,
                UNSAFE.getFloat(lftPos + 12)
                        + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));

        lftPos += 16;
      }

      for (; lftPos < maxPos; i += 1) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();

    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      // Positive right values become 0 here, so they leave the left float unchanged.
      for (; lftPos < maxUnroll; i += 4) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putFloat(
                lftPos + 4,
                UNSAFE.getFloat(lftPos + 4)
                        + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putFloat(
                lftPos + 8,
                UNSAFE.getFloat(lftPos + 8)
                        + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putFloat(
                lftPos + 12,
                UNSAFE.getFloat(lftPos + 12)
                        + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));

        lftPos += 16;
      }

      for (; lftPos < maxPos; i += 1) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();

    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      // Each pass subtracts right elements i to i+3 from the four floats at offsets 0, 4, 8 and
      // 12.
      for (; lftPos < maxUnroll; i += 4) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
        UNSAFE.putFloat(
                lftPos + 4,
                UNSAFE.getFloat(lftPos + 4) - rghtBlock.readInt(rghtBlockAddr + i + 1));
        UNSAFE.putFloat(
                lftPos + 8,
                UNSAFE.getFloat(lftPos + 8) - rghtBlock.readInt(rghtBlockAddr + i + 2));
        UNSAFE.putFloat(
                lftPos + 12,
                UNSAFE.getFloat(lftPos + 12) - rghtBlock.readInt(rghtBlockAddr + i + 3));

        lftPos += 16;
      }

      for (; lftPos < maxPos; i += 1) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();

    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      for (; lftPos < maxUnroll; i += 4) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putFloat(
                lftPos + 4,
                UNSAFE.getFloat(lftPos + 4)
                        - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putFloat(
                lftPos + 8,
                UNSAFE.getFloat(lftPos + 8)
                        - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putFloat(
                lftPos + 12,
                UNSAFE.getFloat(lftPos + 12)
                        - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));

        lftPos += 16;
      }

      for (; lftPos < maxPos; i += 1) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();

    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      for (; lftPos < maxUnroll; i += 4) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putFloat(
                lftPos + 4,
                UNSAFE.getFloat(lftPos + 4)
                        - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putFloat(
                lftPos + 8,
                UNSAFE.getFloat(lftPos + 8)
                        - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putFloat(
                lftPos + 12,
                UNSAFE.getFloat(lftPos + 12)
                        - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));

        lftPos += 16;
      }

      for (; lftPos < maxPos; i += 1) {
        UNSAFE.putFloat(
                lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();

    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      // Only writes happen here, four floats per pass at offsets 0, 4, 8 and 12 from right
      // elements i to i+3.
      for (; lftPos < maxUnroll; i += 4) {
        UNSAFE.putFloat(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
        UNSAFE.putFloat(lftPos + 4, rghtBlock.readInt(rghtBlockAddr + i + 1));
        UNSAFE.putFloat(lftPos + 8, rghtBlock.readInt(rghtBlockAddr + i + 2));
        UNSAFE.putFloat(lftPos + 12, rghtBlock.readInt(rghtBlockAddr + i + 3));

        lftPos += 16;
      }

      for (; lftPos < maxPos; i += 1) {
        UNSAFE.putFloat(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
            "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
            "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
            "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // The right vector is checked first, so on this branch left has not been read yet. The slow
      // path takes its own fence while this one is still held, and this one is released by finally
      // after the slow path returns.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // Fall back to the slow path operation
        slowApplyAsFloat(left, right, operator);
        return;
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      // A failed left read also defers to the slow path. No element has been written at this
      // point, so restarting the whole operation is harmless.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsFloat(left, right, operator);
        return;
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      // Same four-element unrolling as the other operations, with each element passed through
      // applyOperation at byte offsets 0, 4, 8 and 12.
      for (; lftPos < maxUnroll; i += 4) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
        applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
        applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
        lftPos += 16;
      }

      // doRemains is skipped when the unrolled range already ends at maxPos. In that case its own
      // loop condition would make the call a no-op anyway.
      if (maxPos != maxUnroll) {
        doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Follows the same walk as applyAsFloat, but rereads block and position through the volatile
   * getters until validateBlock accepts them. It therefore always reaches the loops once a valid
   * pair appears.
   */
  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      long maxPos = getMaxPos(lftPos, rghtLen, 2);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      // Once both blocks are valid, the element loop is the same as the fast path's, so the
      // operator sees the same sequence of elements.
      for (; lftPos < maxUnroll; i += 4) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
        applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
        applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
        lftPos += 16;
      }

      if (maxPos != maxUnroll) {
        doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Reads the left float at byte address lftPos and the right int at index rghtBlockAddr + i,
   * passes them to the operator in that order, and writes the result back to lftPos. The caller
   * must keep i and lftPos in step, at one element per 4 bytes.
   */
  public static void applyOperation(int i,
                                    final FloatBinaryOperator operator,
                                    BufferIntegerVectorBlock rghtBlock,
                                    final int rghtBlockAddr,
                                    long lftPos) {
    UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), rghtBlock.readInt(rghtBlockAddr + i)));
  }

  /**
   * Applies the operator from lftPos up to maxPos, advancing 4 bytes and one element each step. i
   * and lftPos are local copies, so the caller's counters stay unchanged. If lftPos is 8 bytes
   * short of maxPos and i is 4, elements 4 and 5 are handled.
   */
  public static void doRemains(int i,
                               final FloatBinaryOperator operator,
                               BufferIntegerVectorBlock rghtBlock,
                               final int rghtBlockAddr,
                               long lftPos,
                               long maxPos
                              ) {
    while (lftPos < maxPos) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      lftPos += 4;
      i += 1;
    }
  }
}
