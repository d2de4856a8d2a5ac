/*
 * Combines, element by element, a block-backed vector of ints (the right operand) into a
 * block-backed vector of longs held in raw memory (the left operand), which is updated in place.
 * Each arithmetic or copy method follows the same path: take the element count from the right
 * vector, check it against the left, obtain a block and position pair for each side that passes
 * ABlockVector.validateBlock, then walk the left memory eight bytes at a time through Unsafe while
 * reading the matching int from the right block. Each walk runs a four-element unrolled loop up to
 * maxUnroll and a one-element loop up to maxPos for the rest. The fixed operations inline their
 * arithmetic, while applyAsLong sends each element through applyOperation and doRemains and hands
 * off to slowApplyAsLong when either pair first reads as invalid.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class doing operation between an IBlockVector&lt;ArrayIntegerVector&gt; and an
 * IBlockVector&lt;DirectLongVectorBlock&gt;.
 */
public class ArrayBlockIntegerToDirectLongVectorBinding extends AVectorBinding {
  /**
   * Adds each right int to the long at the same index on the left, in place; the int is widened to
   * long before the addition, so the sum is computed in 64 bits and only a long overflow wraps.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The casts check only IBlockVector; the block type arguments are unchecked, so a mismatched
    // block type surfaces as ClassCastException when a getBlock result is assigned below.
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

    // The right vector's size alone sets how many elements are processed, and the left is checked
    // with that count before any memory is touched.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Plain reads are tried first; if block and position do not pass validateBlock together, both
    // are reread through the volatile getters until they do, so the method waits rather than using
    // a mismatched pair.
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Same read-then-retry on the left side; the block obtained here supplies the base address for
    // every Unsafe read and write below.
    DirectLongVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Index of the right vector's first element inside its block; readInt is always called with
    // this plus the running element index i.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the ArrayIntegerVector holds 4-byte ints
    long lftPos = getPos(lftBlock, lftPosition, 3); // 8 stride
    // lftPos is a raw address: getPos combines the left block and position with shift 3, that is 1
    // << 3 = 8 bytes per long. maxPos ends the whole walk and maxUnroll ends the four-at-a-time
    // part, 32 bytes being one pass of four longs.
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // 8 bytes per element
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    // i counts right elements while lftPos counts bytes; they move in step, one element for every
    // 8 bytes.
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // Each statement reads the current long, adds the int at the matching index and writes the
      // result back; the byte offsets 0, 8, 16 and 24 pair with indexes i to i + 3.
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 1,
        UNSAFE.getLong(lftPos + Long.BYTES * 1) + rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 2,
        UNSAFE.getLong(lftPos + Long.BYTES * 2) + rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 3,
        UNSAFE.getLong(lftPos + Long.BYTES * 3) + rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += Long.BYTES * 4; // 32bytes
      // Integer.BYTES equals 4, which is the number of elements each pass handled.
      i += Integer.BYTES; // 4 elements
    }

    // Finishes the elements left after the last full pass. With six elements and maxUnroll 32
    // bytes past the start, one pass covers indexes 0 to 3 (lftPos +32, i = 4) and this loop
    // covers 4 and 5.
    while (lftPos < maxPos) {
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += Long.BYTES;
      i++;
    }
  }

  /**
   * Adds only the positive right values; Math.max(0, v) turns negatives into 0. Example: a left
   * value of 10 stays 10 for a right value of -3 and becomes 15 for 5.
   */
  @Override
  public void plusPositiveValues(
      IVector left,
      IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

    // The count comes from the right vector, so a left vector that passes checkIndex may be
    // longer; its extra elements are left untouched.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retries with volatile reads until the right pair validates; the loop has no limit, so the
    // call does not return before a consistent pair is seen.
    ArrayIntegerVector rghtBlock = rght.getBlock();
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

    // Fixed right base index for the whole walk; the right block is not reread once the loops
    // begin.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the ArrayIntegerVector holds 4-byte ints
    long lftPos = getPos(lftBlock, lftPosition, 3); // 8 stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // 8 bytes per element
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // Zero is added where the right value is negative, so those left elements keep their value
      // but are still rewritten.
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 1,
        UNSAFE.getLong(lftPos + Long.BYTES * 1) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 2,
        UNSAFE.getLong(lftPos + Long.BYTES * 2) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 3,
        UNSAFE.getLong(lftPos + Long.BYTES * 3) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += Long.BYTES * 4; // 32bytes
      i += Integer.BYTES; // 4 elements
    }

    // Tail loop for the up to three elements that did not fill a pass of four, using the same
    // clamping.
    while (lftPos < maxPos) {
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += Long.BYTES;
      i++;
    }
  }

  /**
   * Adds only the negative right values; Math.min(0, v) turns positives into 0. Example: a left
   * value of 10 becomes 7 for a right value of -3 and stays 10 for 5.
   */
  @Override
  public void plusNegativeValues(
      IVector left,
      IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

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

    // Left pair is settled after the right one, in the same order as in the other methods.
    DirectLongVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the ArrayIntegerVector holds 4-byte ints
    long lftPos = getPos(lftBlock, lftPosition, 3); // 8 stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // 8 bytes per element
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // The clamped int is widened before the addition, so adding Integer.MIN_VALUE to 0 gives
      // -2147483648 as a long.
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 1,
        UNSAFE.getLong(lftPos + Long.BYTES * 1) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 2,
        UNSAFE.getLong(lftPos + Long.BYTES * 2) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 3,
        UNSAFE.getLong(lftPos + Long.BYTES * 3) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += Long.BYTES * 4; // 32bytes
      i += Integer.BYTES; // 4 elements
    }

    while (lftPos < maxPos) {
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += Long.BYTES;
      i++;
    }
  }

  /**
   * Subtracts each right int from the left long in 64 bits. Example: 0 - (-2147483648) gives
   * 2147483648, which fits in a long though not in an int.
   */
  @Override
  public void minus(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

    // The element count is fixed here from the right vector before either block is read.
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

    DirectLongVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the ArrayIntegerVector holds 4-byte ints
    long lftPos = getPos(lftBlock, lftPosition, 3); // 8 stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // 8 bytes per element
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // Reads, subtracts and writes back one long per statement; the four statements touch
      // distinct 8-byte slots, so their order does not change the result.
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 1,
        UNSAFE.getLong(lftPos + Long.BYTES * 1) - rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 2,
        UNSAFE.getLong(lftPos + Long.BYTES * 2) - rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 3,
        UNSAFE.getLong(lftPos + Long.BYTES * 3) - rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += Long.BYTES * 4; // 32bytes
      i += Integer.BYTES; // 4 elements
    }

    // Handles the elements past the last full group of four, one 8-byte step at a time.
    while (lftPos < maxPos) {
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += Long.BYTES;
      i++;
    }
  }

  /**
   * Subtracts only the positive right values. Example: a left value of 10 becomes 6 for a right
   * value of 4 and stays 10 for -4.
   */
  @Override
  public void minusPositiveValues(
      IVector left,
      IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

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

    DirectLongVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the ArrayIntegerVector holds 4-byte ints
    long lftPos = getPos(lftBlock, lftPosition, 3); // 8 stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // 8 bytes per element
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // Math.max(0, v) makes negative right values subtract nothing.
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 1,
        UNSAFE.getLong(lftPos + Long.BYTES * 1) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 2,
        UNSAFE.getLong(lftPos + Long.BYTES * 2) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 3,
        UNSAFE.getLong(lftPos + Long.BYTES * 3) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += Long.BYTES * 4; // 32bytes
      i += Integer.BYTES; // 4 elements
    }

    // Remaining elements after the unrolled part, with the same clamping.
    while (lftPos < maxPos) {
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += Long.BYTES;
      i++;
    }
  }

  /**
   * Subtracts only the negative right values, which raises the left value. Example: a left value
   * of 10 becomes 14 for a right value of -4 and stays 10 for 4.
   */
  @Override
  public void minusNegativeValues(
      IVector left,
      IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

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

    DirectLongVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the ArrayIntegerVector holds 4-byte ints
    long lftPos = getPos(lftBlock, lftPosition, 3); // 8 stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // 8 bytes per element
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // Subtracting Math.min(0, v) adds the magnitude of a negative v; positive values contribute
      // 0.
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 1,
        UNSAFE.getLong(lftPos + Long.BYTES * 1) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 2,
        UNSAFE.getLong(lftPos + Long.BYTES * 2) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 3,
        UNSAFE.getLong(lftPos + Long.BYTES * 3) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
      lftPos += Long.BYTES * 4; // 32bytes
      i += Integer.BYTES; // 4 elements
    }

    // Leftover elements after the last full pass of four.
    while (lftPos < maxPos) {
      UNSAFE.putLong(
        lftPos,
        UNSAFE.getLong(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      lftPos += Long.BYTES;
      i++;
    }
  }

  /**
   * Overwrites each left long with the right int at the same index; old left values are never
   * read. Sign extension keeps negatives: -1 is stored as -1L, not 4294967295.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

    final int rghtLen = rght.size();
    // Only the first rghtLen left elements are overwritten; anything beyond them keeps its value.
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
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

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the ArrayIntegerVector holds 4-byte ints
    long lftPos = getPos(lftBlock, lftPosition, 3); // 8 stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // 8 bytes per element
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // putLong receives the int widened to long, so each 8-byte slot is fully written.
      UNSAFE.putLong(
        lftPos,
        rghtBlock.readInt(rghtBlockAddr + i));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 1,
        rghtBlock.readInt(rghtBlockAddr + i + 1));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 2,
        rghtBlock.readInt(rghtBlockAddr + i + 2));
      UNSAFE.putLong(
        lftPos + Long.BYTES * 3,
        rghtBlock.readInt(rghtBlockAddr + i + 3));
      lftPos += Long.BYTES * 4; // 32bytes
      i += Integer.BYTES; // 4 elements
    }

    // Copies the last zero to three elements not covered by the unrolled loop.
    while (lftPos < maxPos) {
      UNSAFE.putLong(
        lftPos,
        rghtBlock.readInt(rghtBlockAddr + i));
      lftPos += Long.BYTES;
      i++;
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Int, double and float operators are not offered for this pairing; these calls always throw
   * UnsupportedOperationException.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Applies operator(leftLong, rightInt widened to long) to each element and stores the result on
   * the left. Unlike the fixed operations it reads each pair once and, if it is invalid, hands the
   * whole call to slowApplyAsLong instead of spinning here.
   */
  @Override
  public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      // Nothing has been written yet at this point, so slowApplyAsLong can restart from scratch,
      // redoing the size read and checkIndex.
      slowApplyAsLong(left, right, operator);
      return;
    }

    DirectLongVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      // Same hand-off for the left side; the right pair read above is discarded and read again
      // there.
      slowApplyAsLong(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the DirectLongVectorBlock holds 8-byte longs
    long lftPos = getPos(lftBlock, lftPosition, 3); // positionShift, aka 3 -> skip up to the 8* stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // turn the length into the unsafe max address
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // The operator is called once per element, in increasing index order within each pass.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + Long.BYTES);
      applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + Long.BYTES * 2);
      applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + Long.BYTES * 3);
      lftPos += Long.BYTES * 4;
      i += Integer.BYTES;
    }
    // Equal bounds mean the unrolled loop reached maxPos; doRemains would do nothing then, so the
    // return only skips the call.
    if (maxPos == maxUnroll) {
      return;
    }
    doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    // Unsupported for this pairing; the message carries the runtime class name.
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    // Unsupported here as well.
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Fallback for applyAsLong, with the same walk but using the retry loops that reread block and
   * position through the volatile getters until each pair validates. It is protected, so
   * subclasses may replace it.
   */
  protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;

    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // Unbounded spin until the right pair is consistent.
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

    // Right base index computed only after both pairs are settled.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    // the DirectLongVectorBlock holds 8-byte longs
    long lftPos = getPos(lftBlock, lftPosition, 3); // positionShift, aka 3 -> skip up to the 8* stride
    final long maxPos = getMaxPos(lftPos, rghtLen, 3); // turn the length into the unsafe max address
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
    int i = 0;

    // unrolled by 4 loop
    while (lftPos < maxUnroll) {
      // Same per-element step as applyAsLong, so both paths give identical results for the same
      // inputs.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + Long.BYTES);
      applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + Long.BYTES * 2);
      applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + Long.BYTES * 3);
      lftPos += Long.BYTES * 4;
      i += Integer.BYTES;
    }
    // No remainder when the unrolled loop ended exactly at maxPos.
    if (maxPos == maxUnroll) {
      return;
    }
    doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
  }

  /**
   * Reads the long at lftPos, passes it as the operator's first argument and the widened right int
   * as the second, then writes the result back to the same address. lftPos must point into the
   * left block's memory and must match index i, because nothing here checks either.
   */
  public static void applyOperation(int i, LongBinaryOperator operator, ArrayIntegerVector rghtBlock, int rghtBlockAddr, long lftPos) {
    UNSAFE.putLong(lftPos,
                   operator.applyAsLong(UNSAFE.getLong(lftPos), rghtBlock.readInt(rghtBlockAddr + i))
                  );
  }

  /**
   * Stateless helper: i and lftPos must describe the same element, and a call with lftPos already
   * at or past maxPos does nothing.
   */
  public static void doRemains(int i, LongBinaryOperator operator, ArrayIntegerVector rghtBlock, int rghtBlockAddr, long lftPos, final long maxPos) {
    // the current loop will have between 0 and 3 remaining elements at its end,
    // because those elements did not fit into a loop that is multiple of 4.
    // Hence we need to iterate between 0 to 3 times to complete
    while (lftPos < maxPos) {
      // Each step moves one int index and one 8-byte address forward together.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      lftPos += Long.BYTES;
      i++;
    }
  }
}
