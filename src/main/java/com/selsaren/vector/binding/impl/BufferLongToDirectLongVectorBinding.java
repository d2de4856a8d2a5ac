/*
 * Performs in-place element-wise arithmetic, copying, comparison and operator application where
 * the left vector is a direct long vector written through raw UNSAFE addresses and the right
 * vector is a buffer long vector read through its block's readLong. Every operation takes the same
 * path: take a fence from AVectorBinding, size the work by the right vector's length, validate
 * each vector's block and position, turn both into starting offsets, then walk the elements in a
 * four-way unrolled loop followed by a one-at-a-time tail. The fence is released in a finally
 * block, and only when acquireFence returned non-null. applyAsLong falls back to slowApplyAsLong
 * when a block fails validation, and both share applyOperation and doRemains for the per-element
 * work.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding for left: a direct long vector ({@link DirectLongVectorBlock}), right: a buffer long vector
 * ({@link BufferLongVectorBlock}).
 */
public class BufferLongToDirectLongVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the matching left element in place, so left[k] becomes left[k] +
   * right[k] for k below the right vector's size. Long addition wraps on overflow without any
   * error, for example Long.MAX_VALUE + 1 stores Long.MIN_VALUE.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The fence is taken before the casts and the size check, so the finally block below releases
    // it even when a cast or checkIndex throws.
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      // The right vector's length drives every loop bound, and the left vector is checked against
      // that length before any write through a raw address.
      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // The first attempt uses the plain getters; only when that pair fails validation does the
      // loop switch to the volatile getters, reassigning block and position together on each pass
      // so they are always validated as a matched pair. There is no timeout or yield, so the
      // thread spins until validateBlock accepts a pair.
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      // The left vector is validated only after the right one has passed, with the same
      // plain-then-volatile spin.
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      // The two sides are addressed differently: rghtBlockAddr is an int base that the loops add
      // the element counter i to unscaled, while lftPos is a long raw address that moves 8 bytes
      // per element, as the shift of 3 passed to getPos implies.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      // maxPos bounds the whole walk and maxUnroll bounds the part done four elements at a time;
      // with 32 bytes per pass, if maxUnroll lies 64 bytes and maxPos 80 bytes past the start, the
      // first loop handles elements 0 to 7 in two passes and the tail loop elements 8 and 9.
      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      // i must stay in step with lftPos: each 32-byte advance pairs with i += 4, and each 8-byte
      // advance in the tail pairs with i += 1, so left byte offset and right element index always
      // name the same element.
      int i = 0;
      while (lftPos < maxUnroll) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) + rghtBlock.readLong(rghtBlockAddr + i)
        );

        UNSAFE.putLong(
          lftPos + 8L,
          UNSAFE.getLong(lftPos + 8L) + rghtBlock.readLong(rghtBlockAddr + i + 1)
        );

        UNSAFE.putLong(
          lftPos + 16L,
          UNSAFE.getLong(lftPos + 16L) + rghtBlock.readLong(rghtBlockAddr + i + 2)
        );

        UNSAFE.putLong(
          lftPos + 24L,
          UNSAFE.getLong(lftPos + 24L) + rghtBlock.readLong(rghtBlockAddr + i + 3)
        );

        lftPos += 32L;
        i += 4;
      }

      // The tail continues from wherever the unrolled loop stopped, reusing the same lftPos and i,
      // so no element is skipped or done twice.
      while (lftPos < maxPos) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) + rghtBlock.readLong(rghtBlockAddr + i)
        );

        lftPos += 8L;
        i += 1;
      }

    } finally {
      // acquireFence may return null, and releaseFence is called only for a fence that was
      // actually obtained.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right element: Math.max(0L, r) turns a right value of -3
   * into 0 and leaves 5 as 5, so left elements never decrease. Validation, bounds and loop
   * structure match plus.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      while (lftPos < maxUnroll) {

        // Clamping is applied to the right value before the addition, so a left value is changed
        // only where the right value is above zero.
        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) + java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        UNSAFE.putLong(
          lftPos + 8L,
          UNSAFE.getLong(lftPos + 8L) + java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 1)
          )
        );

        UNSAFE.putLong(
          lftPos + 16L,
          UNSAFE.getLong(lftPos + 16L) + java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 2)
          )
        );

        UNSAFE.putLong(
          lftPos + 24L,
          UNSAFE.getLong(lftPos + 24L) + java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 3)
          )
        );

        lftPos += 32L;
        i += 4;
      }

      while (lftPos < maxPos) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) + java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        lftPos += 8L;
        i += 1;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right element: Math.min(0L, r) keeps -3 as -3 and turns 5
   * into 0, so left elements never increase. Everything else follows plus.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      while (lftPos < maxUnroll) {

        // A right value of zero or above contributes nothing, so those left elements are rewritten
        // with their own value.
        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) + java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        UNSAFE.putLong(
          lftPos + 8L,
          UNSAFE.getLong(lftPos + 8L) + java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 1)
          )
        );

        UNSAFE.putLong(
          lftPos + 16L,
          UNSAFE.getLong(lftPos + 16L) + java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 2)
          )
        );

        UNSAFE.putLong(
          lftPos + 24L,
          UNSAFE.getLong(lftPos + 24L) + java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 3)
          )
        );

        lftPos += 32L;
        i += 4;
      }

      while (lftPos < maxPos) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) + java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        lftPos += 8L;
        i += 1;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each right element from the matching left element in place, so left[k] becomes
   * left[k] - right[k]. Subtraction wraps on overflow, for example Long.MIN_VALUE - 1 stores
   * Long.MAX_VALUE.
   */
  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      // Same unrolled four-per-pass walk as plus, with the right value subtracted instead of
      // added.
      while (lftPos < maxUnroll) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) - rghtBlock.readLong(rghtBlockAddr + i)
        );

        UNSAFE.putLong(
          lftPos + 8L,
          UNSAFE.getLong(lftPos + 8L) - rghtBlock.readLong(rghtBlockAddr + i + 1)
        );

        UNSAFE.putLong(
          lftPos + 16L,
          UNSAFE.getLong(lftPos + 16L) - rghtBlock.readLong(rghtBlockAddr + i + 2)
        );

        UNSAFE.putLong(
          lftPos + 24L,
          UNSAFE.getLong(lftPos + 24L) - rghtBlock.readLong(rghtBlockAddr + i + 3)
        );

        lftPos += 32L;
        i += 4;
      }

      while (lftPos < maxPos) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) - rghtBlock.readLong(rghtBlockAddr + i)
        );

        lftPos += 8L;
        i += 1;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part of each right element, so a right value of 5 lowers the left
   * element by 5 while -3 leaves it unchanged; left elements can only decrease.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      while (lftPos < maxUnroll) {

        // The order is clamp then subtract: left - max(0, r), never max(0, left - r).
        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) - java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        UNSAFE.putLong(
          lftPos + 8L,
          UNSAFE.getLong(lftPos + 8L) - java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 1)
          )
        );

        UNSAFE.putLong(
          lftPos + 16L,
          UNSAFE.getLong(lftPos + 16L) - java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 2)
          )
        );

        UNSAFE.putLong(
          lftPos + 24L,
          UNSAFE.getLong(lftPos + 24L) - java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 3)
          )
        );

        lftPos += 32L;
        i += 4;
      }

      while (lftPos < maxPos) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) - java.lang.Math.max(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        lftPos += 8L;
        i += 1;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the negative part of each right element, which raises the left element: a right
   * value of -3 gives left - (-3), that is left + 3, while 5 gives left - 0. A right value of
   * Long.MIN_VALUE subtracted this way wraps.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      while (lftPos < maxUnroll) {

        // Math.min(0L, r) is never positive, so each step here either leaves the left element
        // alone or increases it, apart from wraparound.
        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) - java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        UNSAFE.putLong(
          lftPos + 8L,
          UNSAFE.getLong(lftPos + 8L) - java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 1)
          )
        );

        UNSAFE.putLong(
          lftPos + 16L,
          UNSAFE.getLong(lftPos + 16L) - java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 2)
          )
        );

        UNSAFE.putLong(
          lftPos + 24L,
          UNSAFE.getLong(lftPos + 24L) - java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i + 3)
          )
        );

        lftPos += 32L;
        i += 4;
      }

      while (lftPos < maxPos) {

        UNSAFE.putLong(
          lftPos,
          UNSAFE.getLong(lftPos) - java.lang.Math.min(
            0L,
            rghtBlock.readLong(rghtBlockAddr + i)
          )
        );

        lftPos += 8L;
        i += 1;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first right-size elements of the left vector with the right vector's values;
   * any left elements past that length are not written because the loops stop at maxPos.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      // Plain stores with no read of the old left value, unlike the arithmetic methods.
      while (lftPos < maxUnroll) {

        UNSAFE.putLong(
          lftPos,
          rghtBlock.readLong(rghtBlockAddr + i)
        );

        UNSAFE.putLong(
          lftPos + 8L,
          rghtBlock.readLong(rghtBlockAddr + i + 1)
        );

        UNSAFE.putLong(
          lftPos + 16L,
          rghtBlock.readLong(rghtBlockAddr + i + 2)
        );

        UNSAFE.putLong(
          lftPos + 24L,
          rghtBlock.readLong(rghtBlockAddr + i + 3)
        );

        lftPos += 32L;
        i += 4;
      }

      while (lftPos < maxPos) {

        UNSAFE.putLong(
          lftPos,
          rghtBlock.readLong(rghtBlockAddr + i)
        );

        lftPos += 8L;
        i += 1;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Compares the two vectors element by element and returns true only when their sizes match and
   * every pair of long values is equal.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      // The size check runs before the casts, so vectors of different sizes return false without
      // being cast or validated; the fence is still released by the finally block.
      if ((right.size() != left.size())) {
        return false;
      }
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      // Computed directly rather than through getMaxUnroll, because this loop is not unrolled:
      // rghtLen << 3 is the byte length, so 10 elements give an end 80 bytes past lftPos. Two
      // empty vectors give an end equal to lftPos, skip the loop and return true.
      final long maxUnroll = lftPos + (rghtLen << 3);

      int i = 0;
      while (lftPos < maxUnroll) {

        // The first differing element ends the comparison at once; returning from inside the try
        // still runs the finally block that releases the fence.
        if (rghtBlock.readLong(rghtBlockAddr + i) != UNSAFE.getLong(lftPos)) {
          return false;
        }
        lftPos += 8L;
        i += 1;
      }

      return true;
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Only long element operations are provided for this pair of vector types, so the int variant
   * always throws.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Replaces each left element with operator.applyAsLong(left, right) for the pair at the same
   * index, in place. Unlike the other methods, it does not spin when a block fails validation but
   * hands the whole job to slowApplyAsLong.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // On the first failed validation the fast path gives up and returns after the slow path
      // finishes, so no element has yet been written here and none is processed twice.
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // slowApplyAsLong acquires its own fence while this one is still held; this method's
        // finally block releases the outer fence after the slow path returns.
        slowApplyAsLong(
          left,
          right,
          operator
        );
        return;
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // Reached only after the right block passed, and it falls back in the same way if the left
      // block does not.
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        slowApplyAsLong(
          left,
          right,
          operator
        );
        return;
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      // The four calls per pass go through applyOperation, so the operator is invoked once per
      // element in ascending index order.
      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      while (lftPos < maxUnroll) {

        // Each call gets its own element index (i, i + 1, ...) and the matching left address
        // (lftPos, lftPos + 8L, ...); changing one without the other would pair the wrong
        // elements.
        applyOperation(
          i,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos
        );

        applyOperation(
          i + 1,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos + 8L
        );

        applyOperation(
          i + 2,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos + 16L
        );

        applyOperation(
          i + 3,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos + 24L
        );

        lftPos += 32L;
        i += 4;
      }

      // doRemains is skipped only when the unrolled loop ended exactly at maxPos, meaning no tail
      // elements remain.
      if (maxPos != maxUnroll) {
        doRemains(
          i,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos,
          maxPos
        );
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * The double variant always throws for this binding.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * The float variant always throws for this binding.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Applies the operator element-wise, busy-waiting until both blocks are valid.
   *
   * @param left     the vector receiving the results
   * @param right    the vector providing the second operands
   * @param operator the operator applied to each pair of elements
   */
  protected void slowApplyAsLong(IVector left,
    IVector right,
    LongBinaryOperator operator) {
    // Takes a new fence and re-reads block and position rather than reusing what applyAsLong saw,
    // since that pair had just failed validation.
    Object fence = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(
        0,
        rghtLen
      );

      // Here, unlike applyAsLong, a failed validation leads to the volatile busy spin, so this
      // method always proceeds once both blocks are valid.
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(
        rghtBlock,
        rghtPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile()
        )) {
        }
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(
        lftBlock,
        lftPosition
      )) {
        // Do a busy spin waiting here
        while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile()
        )) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(
        lftBlock,
        lftPosition,
        3
      );

      final long maxPos = getMaxPos(
        lftPos,
        rghtLen,
        3
      );

      final long maxUnroll = getMaxUnroll(
        lftPos,
        rghtLen,
        3,
        32); //x4 Unroll

      int i = 0;
      while (lftPos < maxUnroll) {

        applyOperation(
          i,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos
        );

        applyOperation(
          i + 1,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos + 8L
        );

        applyOperation(
          i + 2,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos + 16L
        );

        applyOperation(
          i + 3,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos + 24L
        );

        lftPos += 32L;
        i += 4;
      }

      if (maxPos != maxUnroll) {
        doRemains(
          i,
          operator,
          rghtBlock,
          rghtBlockAddr,
          lftPos,
          maxPos
        );
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Applies the operator to one element and stores the result at the given left address.
   */
  public static void applyOperation(final int i,
    final LongBinaryOperator operator,
    final BufferLongVectorBlock rghtBlock,
    final int rghtBlockAddr,
    final long lftPos) {

    // The operator receives the current left value first and the right value second, so a
    // non-commutative operator such as (a, b) -> a - b yields left minus right. Whatever it
    // returns is written back to the same left address.
    UNSAFE.putLong(
      lftPos,
      operator.applyAsLong(
        UNSAFE.getLong(lftPos),
        rghtBlock.readLong(rghtBlockAddr + i)
      )
    );
  }

  /**
   * Applies the operator to the elements left over after the unrolled loop.
   */
  public static void doRemains(int i,
    final LongBinaryOperator operator,
    final BufferLongVectorBlock rghtBlock,
    final int rghtBlockAddr,
    long lftPos,
    final long maxPos) {

    // lftPos and i arrive where the unrolled loop left them and advance together one element at a
    // time; if lftPos already equals or exceeds maxPos nothing is written.
    while (lftPos < maxPos) {

      applyOperation(
        i,
        operator,
        rghtBlock,
        rghtBlockAddr,
        lftPos
      );

      lftPos += 8L;
      i += 1;
    }
  }
}
