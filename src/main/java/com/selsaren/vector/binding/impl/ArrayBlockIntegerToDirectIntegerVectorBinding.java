/*
 * Performs element-wise int arithmetic, copying, comparison and operator application between two
 * vectors. The left vector's elements sit in raw memory reached through UNSAFE, and the right
 * vector's elements are read from an ArrayIntegerVector block. Each method first takes a block and
 * position for both vectors, re-reading them through volatile getters until
 * ABlockVector.validateBlock accepts the pair. It then walks the left memory 4 bytes at a time
 * while a matching index i advances through the right block. Results are written back into the
 * left vector, and the right vector is only read.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} for faster operations between direct and array-based int
 * vectors.
 */
public class ArrayBlockIntegerToDirectIntegerVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the left element at the same index, in place. The addition uses
   * Java int arithmetic, so a sum past Integer.MAX_VALUE wraps around. For example, left 7 plus
   * right 5 stores 12.
   */
  @Override
  public void plus(IVector left, IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    // The element count comes from the right vector alone, and checkIndex is called with that
    // length before any raw memory is read or written.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // The fast path uses the plain block and position. Only when validateBlock rejects that pair
    // does the code enter a spin that re-reads both through the volatile getters until a valid
    // pair appears. The spin has no sleep or timeout.
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    // The left side is resolved the same way, after the right. The loops below use only these
    // local snapshots, so a later change to either vector's block does not affect this call.
    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    // This is the right block's index for the vector's first element; element i is read at
    // rghtBlockAddr + i.
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    // lftPos is the raw address of the left vector's first int. It moves 4 bytes per element, so a
    // byte span is an element count shifted left by 2, as equals computes directly.
    long lftPos = getPos(lftBlock, lftPosition, 2);

    // maxPos bounds the whole walk, and maxUnroll bounds the four-at-a-time part. Suppose the
    // start is A, there are ten elements, maxUnroll is A+32 and maxPos is A+40. Then the unrolled
    // loop handles i 0 to 7 and the tail loop handles i 8 and 9.
    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

    // Each pass updates four consecutive ints at byte offsets 0, 4, 8 and 12 and reads right
    // indices i to i+3. lftPos moves 16 bytes while i moves 4, which keeps the two in step.
    for (i = 0; lftPos < maxUnroll;) {
      UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putInt(
          lftPos + 4L,
          UNSAFE.getInt(lftPos + 4L) + rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putInt(
          lftPos + 8L,
          UNSAFE.getInt(lftPos + 8L) + rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putInt(
          lftPos + 12L,
          UNSAFE.getInt(lftPos + 12L) + rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += 16;
      i += 4;
    }
    // The tail picks up any elements left after the unrolled loop, one int at a time, continuing
    // from where lftPos and i stopped.
    while (lftPos < maxPos) {
      UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += 4L;
      i++;
    }
  }

  /**
   * Adds only positive right elements: Math.max(0, r) turns a negative right value into 0, so the
   * left value is kept. With left 5, right 7 gives 12 and right -3 leaves 5.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Resolution, bounds and unrolling match plus exactly; only the per-element expression
    // differs.
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

    // Every right element is clamped before the add, in the unrolled body and in the tail alike,
    // so no negative value reaches the left memory.
    for (i = 0; lftPos < maxUnroll;) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putInt(
          lftPos + 4L,
          UNSAFE.getInt(lftPos + 4L)
              + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putInt(
          lftPos + 8L,
          UNSAFE.getInt(lftPos + 8L)
              + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putInt(
          lftPos + 12L,
          UNSAFE.getInt(lftPos + 12L)
              + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16;
      i += 4;
    }
    while (lftPos < maxPos) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4L;
      i++;
    }
  }

  /**
   * Adds only negative right elements, because Math.min(0, r) zeroes positive ones. With left 5,
   * right -3 gives 2 and right 7 leaves 5.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

    // Same four-wide body as plusPositiveValues, but with a min clamp instead of a max clamp.
    for (i = 0; lftPos < maxUnroll;) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putInt(
          lftPos + 4L,
          UNSAFE.getInt(lftPos + 4L)
              + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putInt(
          lftPos + 8L,
          UNSAFE.getInt(lftPos + 8L)
              + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putInt(
          lftPos + 12L,
          UNSAFE.getInt(lftPos + 12L)
              + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16;
      i += 4;
    }
    while (lftPos < maxPos) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4L;
      i++;
    }
  }

  /**
   * Subtracts each right element from the left element in place. For example, left 5 minus right 8
   * stores -3, and Integer.MIN_VALUE minus 1 wraps to Integer.MAX_VALUE.
   */
  @Override
  public void minus(IVector left, IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

    // The operand order is fixed: the left value is the minuend and the right value is the
    // subtrahend.
    for (i = 0; lftPos < maxUnroll;) {
      UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putInt(
          lftPos + 4L,
          UNSAFE.getInt(lftPos + 4L) - rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putInt(
          lftPos + 8L,
          UNSAFE.getInt(lftPos + 8L)
              - rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putInt(
          lftPos + 12L,
          UNSAFE.getInt(lftPos + 12L)
              - rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += 16;
      i += 4;
    }
    while (lftPos < maxPos) {
      UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += 4L;
      i++;
    }
  }

  /**
   * Subtracts only positive right elements, so the left value can only shrink or stay. With left
   * 5, right 3 gives 2 and right -3 leaves 5.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

    // The clamp is applied before the subtraction, so a negative right value contributes 0 rather
    // than increasing the left value.
    for (i = 0; lftPos < maxUnroll;) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putInt(
          lftPos + 4L,
          UNSAFE.getInt(lftPos + 4L)
              - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putInt(
          lftPos + 8L,
          UNSAFE.getInt(lftPos + 8L)
              - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putInt(
          lftPos + 12L,
          UNSAFE.getInt(lftPos + 12L)
              - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16;
      i += 4;
    }
    while (lftPos < maxPos) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4L;
      i++;
    }
  }

  /**
   * Subtracts only negative right elements, so the left value can only grow or stay. With left 5,
   * right -3 gives 8 and right 3 leaves 5.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

    // Subtracting Math.min(0, r) is the same as adding the absolute value of a negative r. For
    // example, r = -4 adds 4.
    for (i = 0; lftPos < maxUnroll;) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putInt(
          lftPos + 4L,
          UNSAFE.getInt(lftPos + 4L)
              - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putInt(
          lftPos + 8L,
          UNSAFE.getInt(lftPos + 8L)
              - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putInt(
          lftPos + 12L,
          UNSAFE.getInt(lftPos + 12L)
              - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16;
      i += 4;
    }
    while (lftPos < maxPos) {
      UNSAFE.putInt(
          lftPos, UNSAFE.getInt(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4L;
      i++;
    }
  }

  /**
   * Overwrites the left elements with the right ones without reading the old left values.
   * Resolution and unrolling are the same as in plus.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
    for (i = 0; lftPos < maxUnroll;) {
      // The offsets 4, 8 and 12 here are int literals widened to long in the addition, so they
      // give the same addresses as the 4L forms elsewhere.
      UNSAFE.putInt(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putInt(lftPos + 4, rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putInt(lftPos + 8, rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putInt(lftPos + 12, rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += 16;
      i += 4;
    }
    while (lftPos < maxPos) {
      UNSAFE.putInt(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += 4L;
      i++;
    }
  }

  /**
   * Returns false at the first mismatched element. Vectors of different sizes are unequal before
   * any block is resolved, and two empty vectors are equal because the loop never runs.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    // vectors must have same size
    if (right.size() != left.size()) return false;

    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // A block can only be compared after it has been resolved, so equal-sized vectors may spin
    // here just as the arithmetic methods do.
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    // The end address is computed inline as the start plus rghtLen * 4 bytes. This single loop has
    // no unrolled part and so needs no separate tail.
    final long maxUnroll = lftPos + ((long) rghtLen << 2);
    for (i = 0; lftPos < maxUnroll;) {
      if (rghtBlock.readInt(rghtBlockAddr + i) != UNSAFE.getInt(lftPos)) return false;
      lftPos += 4L;
      i++;
    }
    return true;
  }

  /**
   * Unlike the arithmetic methods, this one does not spin. If either snapshot is invalid, it hands
   * the whole call to slowApplyAsInt, which repeats the size check and resolution from the
   * beginning.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {

    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      // The block is not valid yet, fall back to the variant that waits for a valid block.
      slowApplyAsInt(left, right, operator);
      return;
    }

    // The left side is checked independently, even after the right side has resolved. A rejected
    // left snapshot also discards the right snapshot, because the slow path re-reads both.
    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      // The block is not valid yet, fall back to the variant that waits for a valid block.
      slowApplyAsInt(left, right, operator);
      return;
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);

    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

    // The operator receives the left value first and the right value second, through
    // applyOperation.
    for (i = 0; lftPos < maxUnroll;) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
      applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
      applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
      lftPos += 16;
      i += 4;
    }
    // The tail runs only when the two bounds differ. When maxUnroll equals maxPos, the unrolled
    // loop has already stopped at maxPos.
    if (maxPos != maxUnroll) {
      doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
    }
  }

  /**
   * Only int operators are supported for this pair of vector types. This method throws
   * UnsupportedOperationException naming the runtime class, without examining either vector.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Double operators are rejected the same way before any work is done, so neither vector is
   * modified.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Float operators are rejected too; applyAsInt is the only operator entry point this binding
   * carries out.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Applies the given operator element-wise between two int vectors, storing the result in the
   * left vector. Unlike {@link #applyAsInt(IVector, IVector, IntBinaryOperator)}, it waits until
   * both blocks are valid.
   *
   * <p>The operation is applied with the order (lhsVector, rhsVector).
   *
   * @param left Left vector
   * @param right Right vector
   * @param operator Binary operator
   */
  protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {

    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

    // Nothing from the failed fast path is reused: the size, the index check and both snapshots
    // are taken again here.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // The code spins until both snapshots validate, right first and then left, as in the
    // arithmetic methods, so this call can block for as long as a block stays invalid.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (true) {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          break;
        }
      }
    }

    DirectIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (true) {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
        if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
          break;
        }
      }
    }

    int i;
    int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = getPos(lftBlock, lftPosition, 2);
    final long maxPos = getMaxPos(lftPos, rghtLen, 2);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
    // Once both sides are valid, this is the same unrolled body and conditional tail as in
    // applyAsInt.
    for (i = 0; lftPos < maxUnroll;) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
      applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
      applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
      lftPos += 16;
      i += 4;
    }
    if (maxPos != maxUnroll) {
      doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
    }
  }

  /**
   * Applies an operator on two elements, one from a given {@link ArrayIntegerVector} with the other
   * being extracted from offHeap memory using provided address.
   *
   * @param i offset in rghtBlock to use as right value
   * @param operator operator to apply
   * @param rghtBlock block to read value from
   * @param rghtBlockAddr starting offset in rghtBlock
   * @param lftPos address in Unsafe to get left value
   */
  public static void applyOperation(
      int i,
      IntBinaryOperator operator,
      ArrayIntegerVector rghtBlock,
      int rghtBlockAddr,
      long lftPos) {
    // we update the Unsafe value with value of operator applied with Unsafe value as first element
    // and vector value for second element
    UNSAFE.putInt(
        lftPos, operator.applyAsInt(UNSAFE.getInt(lftPos), rghtBlock.readInt(rghtBlockAddr + i)));
  }

  /**
   * Applies the operator on all remaining elements up to {@code maxPos}.
   *
   * @param i offset in rghtBlock to use as right value
   * @param operator operator to apply
   * @param rghtBlock block to read value from
   * @param rghtBlockAddr starting offset in rghtBlock
   * @param lftPos starting position in Unsafe
   * @param maxPos maximum position to apply operator
   */
  public static void doRemains(
      int i,
      IntBinaryOperator operator,
      ArrayIntegerVector rghtBlock,
      int rghtBlockAddr,
      long lftPos,
      long maxPos) {
    // Each step moves 4 bytes and one right index, and the loop stops once lftPos reaches maxPos.
    // A call whose lftPos is already at or past maxPos does nothing.
    while (lftPos < maxPos) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      lftPos += 4L;
      i++;
    }
  }
}
