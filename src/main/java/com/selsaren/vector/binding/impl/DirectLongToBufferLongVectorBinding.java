/*
 * Performs element-wise operations between two long vectors and writes the results in place into
 * the left vector. Right elements are read with UNSAFE.getLong from a byte address, and left
 * elements through the block's readLong and writeLong by element index. The implemented operations
 * acquire a fence, cast both vectors to block vectors, and check left against right's length. They
 * then obtain a block and position for each side that validateBlock accepts and turn these into a
 * start address and a start index. The in-place operations walk the elements four per pass and
 * then one at a time, and the fence is released in a finally block. The operations cover addition
 * and subtraction (with variants that keep only positive or only negative right values), copy,
 * equality and a caller-supplied LongBinaryOperator, while the int, double and float operator
 * forms throw.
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
 * Vector binding optimized to work with vectors made of blocks of Longs.
 */
public class DirectLongToBufferLongVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the matching left element in place, so left[i] += right[i] for
   * every i below right's size. Sums wrap on long overflow, so Long.MAX_VALUE + 1 stores
   * Long.MIN_VALUE. The steps below recur almost unchanged in the other in-place methods.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The fence is taken before any block is read. It is released in the finally block only when
    // non-null, and that release also runs if a later step throws.
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      // Left is checked against right's length because that length alone bounds both loops. Only
      // left's first rghtLen elements are read or written, and any further left elements keep
      // their values.
      lft.checkIndex(0, rghtLen);

      // The plain getters are tried first. Only when validateBlock rejects that block and position
      // pair are both re-read through the volatile getters, repeating until a pair passes, so the
      // address math below uses only an accepted pair.
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      // The same validation is done for the left side after the right side, each side on its own.
      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // The shift of 3 matches the eight bytes of a long. rghtPos is a byte address handed to
      // UNSAFE.getLong, while left is addressed by element index from lftBlockAddr, so each
      // element moves rghtPos by 8 and i by 1.
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // maxPos bounds the whole walk and maxUnroll bounds the four-at-a-time part, both as byte
      // addresses compared with rghtPos. The 32 is the byte width of one unrolled pass, four longs
      // of eight bytes each.
      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      // i stays in step with rghtPos: after k unrolled passes rghtPos has moved 32k bytes and i is
      // 4k. This lets the tail loop resume at the same element on both sides.
      int i = 0;
      while (rghtPos < maxUnroll) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
        lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) + UNSAFE.getLong(rghtPos + 8));
        lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) + UNSAFE.getLong(rghtPos + 16));
        lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) + UNSAFE.getLong(rghtPos + 24));

        rghtPos += 32;
        i += 4;
      }
      // The tail handles one element per step, from where the unrolled loop stopped until rghtPos
      // reaches maxPos.
      while (rghtPos < maxPos) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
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
   * Works like plus, but each right value first passes through Math.max(0, v), so only positive
   * right values change left. For right values 5 and -3, the left elements gain 5 and 0.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right){
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      int i = 0;
      while (rghtPos < maxUnroll) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.max(0,UNSAFE.getLong(rghtPos)));
        lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) + Math.max(0,UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) + Math.max(0,UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) + Math.max(0,UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }
      while (rghtPos < maxPos) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.max(0,UNSAFE.getLong(rghtPos)));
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
   * Adds only the negative right values, since Math.min(0, v) turns positives into 0. Right values
   * 5 and -3 therefore add 0 and -3, and a sum below Long.MIN_VALUE wraps around to large positive
   * values.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right){
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      int i = 0;
      while (rghtPos < maxUnroll) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.min(0, UNSAFE.getLong(rghtPos)));
        lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) + Math.min(0,UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) + Math.min(0,UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) + Math.min(0,UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }
      while (rghtPos < maxPos) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.min(0,UNSAFE.getLong(rghtPos)));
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
   * Subtracts each right element from the matching left element in place, so left[i] -= right[i].
   * For left 10 and right 4 the left element becomes 6, and differences wrap on long overflow.
   */
  @Override
  public void minus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      int i = 0;
      while (rghtPos < maxUnroll) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
        lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) - UNSAFE.getLong(rghtPos + 8));
        lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) - UNSAFE.getLong(rghtPos + 16));
        lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) - UNSAFE.getLong(rghtPos + 24));

        rghtPos += 32;
        i += 4;
      }
      while (rghtPos < maxPos) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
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
   * Subtracts only positive right values. A right value of -3 is clamped to 0 and leaves left
   * unchanged, while 5 lowers left by 5.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right){
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      int i = 0;
      while (rghtPos < maxUnroll) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.max(0, UNSAFE.getLong(rghtPos)));
        lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }
      while (rghtPos < maxPos) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.max(0,UNSAFE.getLong(rghtPos)));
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
   * Subtracts only negative right values, which raises left: for right -3 the left element gains
   * 3, and positive right values count as 0. For left 0 and right Long.MIN_VALUE the subtraction
   * wraps and stores Long.MIN_VALUE.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right){
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      int i = 0;
      while (rghtPos < maxUnroll) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.min(0, UNSAFE.getLong(rghtPos)));
        lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getLong(rghtPos + 8)));
        lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getLong(rghtPos + 16)));
        lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getLong(rghtPos + 24)));

        rghtPos += 32;
        i += 4;
      }
      while (rghtPos < maxPos) {
        lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.min(0,UNSAFE.getLong(rghtPos)));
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
   * Overwrites left's first rghtLen elements with right's values without reading left first, using
   * the same validation and loop layout as plus.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      int i = 0;
      while (rghtPos < maxUnroll) {
        lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
        lftBlock.writeLong(lftBlockAddr + i + 1, UNSAFE.getLong(rghtPos + 8));
        lftBlock.writeLong(lftBlockAddr + i + 2, UNSAFE.getLong(rghtPos + 16));
        lftBlock.writeLong(lftBlockAddr + i + 3, UNSAFE.getLong(rghtPos + 24));

        rghtPos += 32;
        i += 4;
      }
      while (rghtPos < maxPos) {
        lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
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
   * Compares the vectors element by element and returns false at the first difference. Unlike the
   * in-place methods, the sizes must match exactly, so a longer left vector never equals a shorter
   * right one.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      // The size test comes before the casts and before any block is read. This early return still
      // passes through the finally block that releases the fence.
      if (right.size() != left.size()) {
        return false;
      }

      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Here the bound is computed inline as rghtLen times eight bytes, with no unrolled part. For
      // 10 elements the bound is rghtPos + 80 and the loop runs ten times. For an empty vector the
      // bound equals rghtPos, so the loop is skipped and true is returned.
      long maxUnroll = rghtPos + (rghtLen << 3);
      int i = 0;
      while (rghtPos < maxUnroll) {
        if (UNSAFE.getLong(rghtPos) != lftBlock.readLong(lftBlockAddr + i)) {
          return false;
        }
        rghtPos += Long.BYTES;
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
   * Only the long operator form is implemented. This int form throws UnsupportedOperationException
   * naming the runtime class, before any fence is taken.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Applies operator to each pair in place, so left[i] = operator(left[i], right[i]), with left's
   * value as the first argument. With (a, b) -> a * b, left 3 and right 4, the left element
   * becomes 12.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Unlike the other methods, this one does not retry. If the plain read of either side fails
      // validation, the whole operation is handed to slowApplyAsLong before anything is written,
      // and this method returns.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        slowApplyAsLong(left, right, operator);
        return;
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // This point is reached only after the right side passed, but slowApplyAsLong still re-reads
      // and re-validates both sides from the start.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsLong(left, right, operator);
        return;
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      int i = 0;
      while (rghtPos < maxUnroll) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        applyOperation(i + 1, operator, rghtPos + 8, lftBlock, lftBlockAddr);
        applyOperation(i + 2, operator, rghtPos + 16, lftBlock, lftBlockAddr);
        applyOperation(i + 3, operator, rghtPos + 24, lftBlock, lftBlockAddr);

        rghtPos += 32;
        i += 4;
      }
      // After the unrolled loop rghtPos is at least maxUnroll. When maxUnroll equals maxPos, the
      // tail would process nothing, so the call is skipped.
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
   * The double operator form is not implemented and throws UnsupportedOperationException naming
   * the runtime class.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * The float operator form is not implemented and throws UnsupportedOperationException naming the
   * runtime class.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Does the same work as applyAsLong, but repeats the volatile reads until each side passes
   * validateBlock instead of handing off. When called from applyAsLong it runs inside that
   * method's try block, so it takes its own fence while the caller's is still held, and each
   * finally releases its own fence.
   */
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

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
   * Updates one left element. It reads left at lftBlockAddr + i and the right long at address
   * rghtPos, then writes operator(left, right) back to the same left index. It keeps no state, so
   * callers must pass an i and an rghtPos that refer to the same element.
   */
  public static void applyOperation(int i, LongBinaryOperator operator, long rghtPos, BufferLongVectorBlock lftBlock, int lftBlockAddr) {
    lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), UNSAFE.getLong(rghtPos)));
  }

  /**
   * Processes the elements after the last unrolled pass, one per step, until rghtPos reaches
   * maxPos. i and rghtPos are primitive copies, so the caller's own counters are not advanced by
   * this loop.
   */
  public static void doRemains(int i, LongBinaryOperator operator, long rghtPos, BufferLongVectorBlock lftBlock, int lftBlockAddr, long maxPos) {
    while (rghtPos < maxPos) {
      applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
      rghtPos += 8;
      i++;
    }
  }
}
