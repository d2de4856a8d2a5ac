/*
 * Applies element-wise arithmetic from a block-backed integer vector (right) into a float vector
 * reached through raw memory addresses (left), updating left in place. Each operation first
 * resolves a consistent block and position for each vector. It then turns the left position into
 * an address and the right position into an element offset, and walks both in step. An unrolled
 * loop handles four floats (16 bytes) per pass and a tail loop finishes one float at a time. The
 * sign-filtered variants clamp each right value against zero with Math.max or Math.min before
 * adding or subtracting, and applyAsFloat falls back to slowApplyAsFloat when a first plain read
 * is rejected.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The class has no fields of its own; every method works only on its arguments. An argument that
 * is not an IBlockVector fails at the casts with ClassCastException, but the block types are only
 * checked when a getBlock result is assigned, because generic casts are erased.
 */
public class ArrayBlockIntegerToDirectFloatVectorBinding extends AVectorBinding {
  /**
   * Adds each right element to the matching left float, left[k] += right[k], over the span set by
   * the right vector's size.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    // The right vector's size sets the element count, and checkIndex checks the left vector
    // against that span before any memory is read or written.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // The first attempt uses the plain getters, and block and position are taken as a pair because
    // validateBlock judges them together.
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // Re-read with volatile semantics until block and position are consistent
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      // This retry has no bound and spins as long as validateBlock rejects the pair. Both values
      // are fetched again on every pass, so a new block is never combined with an older position.
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    DirectFloatVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Left is resolved the same way, after right; each block is checked only against its own
    // position, not against the other vector.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Right is addressed by element offset: rghtBlockAddr + i names the element passed to readInt,
    // so i advances by one per element.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    // Left is a raw memory address used directly with UNSAFE, so it advances four bytes per float
    // while i advances by one.
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    // maxPos is the exclusive end address for the tail loop; both loops compare lftPos against an
    // address, never against i.
    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    // maxUnroll bounds the four-at-a-time loop, which moves 16 bytes per pass. Whatever lies
    // between where that loop stops and maxPos is left for the single-step loop. With ten
    // elements, if the unrolled loop runs two passes (eight floats, 32 bytes), the tail loop
    // handles i = 8 and 9.
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    // Each pass reads and writes four consecutive floats at byte offsets 0, 4, 8 and 12, pairing
    // them with right elements i to i + 3. lftPos and i must move together or the pairing drifts.
    while (lftPos < maxUnroll) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += 16L;
      i += 4;
    }

    // The tail loop handles one float per step and continues with the same i, so the right element
    // stays aligned with its left slot.
    while (lftPos < maxPos) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += 4;
      ++i;
    }
  }

  /**
   * Works like plus, but each right value is clamped with Math.max(0, v) first, so only positive
   * values change left: v = 5 adds 5 and v = -3 adds 0.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    while (lftPos < maxUnroll) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16L;
      i += 4;
    }

    // Clamping is applied here too; the tail and the unrolled loop must use the same expression or
    // the last few elements would follow a different rule.
    while (lftPos < maxPos) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4;
      ++i;
    }
  }

  /**
   * Mirrors plusPositiveValues with Math.min(0, v): v = -3 adds -3 and v = 5 adds 0, so each left
   * float either decreases or stays as it was.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    while (lftPos < maxUnroll) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4;
      ++i;
    }
  }

  /**
   * Subtracts each right element from the matching left float, left[k] -= right[k], using the same
   * resolution and loops as plus.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    while (lftPos < maxUnroll) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += 16L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += 4;
      ++i;
    }
  }

  /**
   * Subtracts only the positive part of each right value: v = 5 takes 5 off the left float and v =
   * -3 takes off 0.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    while (lftPos < maxUnroll) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4;
      ++i;
    }
  }

  /**
   * Subtracts Math.min(0, v), so a negative right value raises left by its magnitude. v = -3 gives
   * left - (-3), which is left + 3, while v = 5 leaves left unchanged.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    while (lftPos < maxUnroll) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += 16L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += 4;
      ++i;
    }
  }

  /**
   * Overwrites the left elements with the right values widened to float; unlike the arithmetic
   * variants, the old left contents are never read.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    while (lftPos < maxUnroll) {
      // Only the stores differ from plus; the resolution, bounds and loop structure are the same,
      // so a change to the addressing has to be repeated in every method.
      UNSAFE.putFloat(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putFloat(lftPos + 4L, rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putFloat(lftPos + 8L, rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putFloat(lftPos + 12L, rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += 16L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putFloat(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += 4;
      ++i;
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  /**
   * Only float application is supported for this pair, matching the float storage on the left. The
   * int, long and double variants throw UnsupportedOperationException naming the runtime class.
   */
  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Applies operator(leftValue, rightValue) to each pair and stores the result into left; operand
   * order matters for operators that are not commutative, such as subtraction.
   */
  @Override
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // On this fast path, block and position are read once with the plain getters and kept final,
    // with no retry here.
    final ArrayIntegerVector rghtBlock = rght.getBlock();
    final long rghtPosition = rght.getPosition();

    // Inconsistent block/position: fall back to the retrying path
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      // Delegates the whole call, which repeats the size read and checkIndex and resolves both
      // vectors again, so nothing read above is reused.
      this.slowApplyAsFloat(left, right, operator);
      return;
    }

    final DirectFloatVectorBlock lftBlock = lft.getBlock();
    final long lftPosition = lft.getPosition();

    // A rejected left pair also restarts in slowApplyAsFloat. No left memory has been written yet
    // at this point, so the restart cannot apply the operator to any element twice.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      this.slowApplyAsFloat(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    // Each applyOperation call reads one float, calls the operator once and writes the result, so
    // the operator runs once per covered element, in index order.
    while (lftPos < maxUnroll) {
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
      lftPos += 16L;
      i += 4;
    }

    // Skips the tail call when the unrolled bound already equals the end; doRemains itself also
    // does nothing once lftPos has reached maxPos.
    if (maxPos != maxUnroll) {
      doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
    }
  }

  /**
   * Retrying version of applyAsFloat. It does the same traversal, but re-reads each vector's block
   * and position with the volatile getters until validateBlock accepts them.
   */
  protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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
    long lftPos = ArrayBlockIntegerToDirectFloatVectorBinding.getPos(
      lftBlock,
      lftPosition,
      2);

    final long maxPos = ArrayBlockIntegerToDirectFloatVectorBinding.getMaxPos(
      lftPos,
      rghtLen,
      2);

    int i = 0;
    final long maxUnroll =
      ArrayBlockIntegerToDirectFloatVectorBinding.getMaxUnroll(
        lftPos, rghtLen,
        2,
        16);

    while (lftPos < maxUnroll) {
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
      lftPos += 16L;
      i += 4;
    }

    if (maxPos != maxUnroll) {
      doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
    }
  }

  /**
   * Handles one element: the float at address lftPos is the first operand and right element
   * rghtBlockAddr + i the second, and the operator's result replaces the float. i is an element
   * index while lftPos is a byte address, so callers advance them in the ratio 1 to 4.
   */
  public static void applyOperation(final int i, final FloatBinaryOperator operator, final ArrayIntegerVector rghtBlock, final int rghtBlockAddr, final long lftPos) {
    UNSAFE.putFloat(lftPos,
      operator.applyAsFloat(
        UNSAFE.getFloat(lftPos),
        rghtBlock.readInt(rghtBlockAddr + i)
      ));
  }

  /**
   * Finishes the elements from lftPos up to the exclusive end maxPos one at a time, continuing the
   * right index from i. If lftPos is already at or past maxPos, it returns without calling the
   * operator. With maxPos = lftPos + 8 and i = 8, it processes right indices 8 and 9.
   */
  public static void doRemains(final int i, final FloatBinaryOperator operator, final ArrayIntegerVector rghtBlock, final int rghtBlockAddr, final long lftPos, final long maxPos) {
    long pos = lftPos;
    int index = i;
    while (pos < maxPos) {
      ArrayBlockIntegerToDirectFloatVectorBinding.applyOperation(index, operator, rghtBlock, rghtBlockAddr, pos);
      pos += 4L;
      ++index;
    }
  }
}
