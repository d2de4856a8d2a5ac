/*
 * Performs element-wise addition, subtraction, copy, comparison and int-operator application
 * between two int vectors. The left vector sits in directly addressed memory; the right vector is
 * read through its buffer block. Each implemented operation acquires a fence, casts both arguments
 * to block vectors and checks the left vector against the right vector's length. It then obtains a
 * validated block and position for each side and walks the left side by raw byte address while
 * indexing the right side by element. Mutating operations write into the left vector in place and
 * only read the right vector. The fence is released in a finally block, so early returns and
 * exceptions release it too.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a left vector backed by a DirectIntegerVectorBlock and a right vector backed by a
 * BufferIntegerVectorBlock. Argument order matters, because each implemented method casts left and
 * right to exactly those block types. Only the int operator variant of apply is implemented; the
 * long, double and float variants throw.
 */
public class BufferIntegerToDirectIntegerVectorBinding extends AVectorBinding {

  /**
   * Adds each right element into the matching left element, left[k] = left[k] + right[k] for k
   * from 0 to right.size() - 1. It uses plain Java int arithmetic, so a sum past Integer.MAX_VALUE
   * wraps to a negative value. Left elements beyond the right length are not visited.
   */
  @Override
  public void plus(final IVector left,
                   final IVector right) {
    // acquireFence may return null, which is why the finally block releases only a non-null fence.
    // The whole body is inside try, so the fence is released even if a cast, the length check or a
    // memory access throws.
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      // The range starting at 0 with the right length is checked on the left vector before any raw
      // write, because the loops below use rghtLen as the element count for both sides.
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // The plain reads of block and position are tried first. Only if validateBlock rejects that
      // pair does the loop re-read both through the volatile getters, repeating until a pair
      // passes. The block and position used below are therefore a pair that validateBlock
      // accepted, and the loop has no retry limit.
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // Same validation for the left side, done after the right side; both pairs must pass before
      // any element is read or written.
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      // lftPos is the raw address of the first left element, derived from the block and position
      // with shift 2 for 4-byte ints. maxPos marks where the one-by-one tail loop stops, and
      // maxUnroll bounds the part handled in 16-byte groups. For example, with rghtLen = 10 and
      // maxUnroll 32 bytes past lftPos, two unrolled passes cover ints 0 to 7 and the tail covers
      // ints 8 and 9.
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      // Left is addressed in bytes and right in elements: lftPos moves 4 bytes per int while i
      // counts ints from rghtBlockAddr. Both cursors must advance together, or each left value
      // gets paired with the wrong right value.
      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        // The four statements read left ints at byte offsets 0, 4, 8 and 12 and add right elements
        // i to i + 3. Each writes a different address, so their order within a pass does not
        // affect the result.
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
        UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) + rghtBlock.readInt(rghtBlockAddr + i + 1));
        UNSAFE.putInt(lftPos + 8L, UNSAFE.getInt(lftPos + 8L) + rghtBlock.readInt(rghtBlockAddr + i + 2));
        UNSAFE.putInt(lftPos + 12L, UNSAFE.getInt(lftPos + 12L) + rghtBlock.readInt(rghtBlockAddr + i + 3));
        lftPos += 16L;
        i += 4;
      }

      //Remaining ops
      while (lftPos < maxPos) {
        // Handles the elements past maxUnroll one int at a time, keeping the same pairing of byte
        // address and element index as the unrolled loop.
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4L;
        i++;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right element, because Math.max(0, r) turns negatives into
   * 0. For example, left 5 with right -3 stays 5, while left 5 with right 4 becomes 9. Setup,
   * validation and loop bounds match plus.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      // The clamp changes only the value added, not how many elements are visited, so the pointer
      // setup is identical to plus.
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        // Math.max is applied to the right value only; the left value itself is never clamped, so
        // a negative left stays negative when the right value is negative.
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putInt(lftPos + 8L, UNSAFE.getInt(lftPos + 8L) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putInt(lftPos + 12L, UNSAFE.getInt(lftPos + 12L) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
        lftPos += 16L;
        i += 4;
      }

      //Remaining ops
      while (lftPos < maxPos) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4L;
        i++;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right element, because Math.min(0, r) turns positives into
   * 0. For example, left 5 with right -3 becomes 2, while left 5 with right 4 stays 5. A large
   * negative sum can wrap past Integer.MIN_VALUE, as plain int arithmetic does.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {

    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        // Each store overwrites the left int with its old value plus the clamped right value; a
        // zero contribution still rewrites the same value.
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putInt(lftPos + 8L, UNSAFE.getInt(lftPos + 8L) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putInt(lftPos + 12L, UNSAFE.getInt(lftPos + 12L) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
        lftPos += 16L;
        i += 4;
      }

      //Remaining ops
      while (lftPos < maxPos) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4L;
        i++;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each right element from the matching left element in place, left[k] = left[k] -
   * right[k]. For example, left 5 minus right 7 gives -2, and results outside the int range wrap.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
        UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) - rghtBlock.readInt(rghtBlockAddr + i + 1));
        UNSAFE.putInt(lftPos + 8L, UNSAFE.getInt(lftPos + 8L) - rghtBlock.readInt(rghtBlockAddr + i + 2));
        UNSAFE.putInt(lftPos + 12L, UNSAFE.getInt(lftPos + 12L) - rghtBlock.readInt(rghtBlockAddr + i + 3));
        lftPos += 16L;
        i += 4;
      }

      //Remaining ops
      while (lftPos < maxPos) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4L;
        i++;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts Math.max(0, r), so only positive right values lower the left value. For example,
   * left 5 with right 4 gives 1, while left 5 with right -3 stays 5.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putInt(lftPos + 8L, UNSAFE.getInt(lftPos + 8L) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putInt(lftPos + 12L, UNSAFE.getInt(lftPos + 12L) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
        lftPos += 16L;
        i += 4;
      }

      //Remaining ops
      while (lftPos < maxPos) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4L;
        i++;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts Math.min(0, r), so only negative right values act, and subtracting them raises the
   * left value. For example, left 5 with right -3 gives 8, while left 5 with right 4 stays 5. A
   * right value of Integer.MIN_VALUE makes 5 - Integer.MIN_VALUE overflow and wrap.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        UNSAFE.putInt(lftPos + 4L, UNSAFE.getInt(lftPos + 4L) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1)));
        UNSAFE.putInt(lftPos + 8L, UNSAFE.getInt(lftPos + 8L) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2)));
        UNSAFE.putInt(lftPos + 12L, UNSAFE.getInt(lftPos + 12L) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3)));
        lftPos += 16L;
        i += 4;
      }

      //Remaining ops
      while (lftPos < maxPos) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4L;
        i++;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first rghtLen left elements with the right elements, using the same validation
   * and loop bounds as the arithmetic methods.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        // Each store replaces the left int outright; unlike the arithmetic methods, the old left
        // value is never read with getInt.
        UNSAFE.putInt(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
        UNSAFE.putInt(lftPos + 4L, rghtBlock.readInt(rghtBlockAddr + i + 1));
        UNSAFE.putInt(lftPos + 8L, rghtBlock.readInt(rghtBlockAddr + i + 2));
        UNSAFE.putInt(lftPos + 12L, rghtBlock.readInt(rghtBlockAddr + i + 3));
        lftPos += 16L;
        i += 4;
      }

      //Remaining ops
      while (lftPos < maxPos) {
        UNSAFE.putInt(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4L;
        i++;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Compares element by element and returns false at the first difference. Sizes are compared
   * first, so vectors of different lengths are unequal even if one is a prefix of the other. Two
   * empty vectors are equal, because the loop below never runs.
   */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      //Quickly compare size
      if (right.size() != left.size()) {
        // This return happens before any cast or block read; it still passes through finally, so
        // the fence is released.
        return false;
      }

      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      // This method does not unroll. The end address is computed inline as lftPos plus rghtLen
      // shifted left by 2, which is 4 bytes per int; with rghtLen = 3 the loop reads 12 bytes in
      // three passes.
      final long maxUnroll = lftPos + (rghtLen << 2);

      int i = 0;
      while (lftPos < maxUnroll) {
        // Reads and compares one pair per pass. Returning false here exits early, and the finally
        // block still releases the fence.
        if (rghtBlock.readInt(rghtBlockAddr + i) != UNSAFE.getInt(lftPos)) {
          return false;
        }
        lftPos += 4L;
        i++;
      }
      return true;

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  /**
   * Replaces each left element with operator.applyAsInt(leftValue, rightValue), passing the left
   * value as the first argument. Unlike the other methods, it does not spin on an invalid block.
   * If either plain read fails validateBlock, it hands the whole call to slowApplyAsInt and
   * returns.
   */
  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      final BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      final long rghtPosition = rght.getPosition();
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // Nothing has been written yet when this fallback is taken. slowApplyAsInt acquires its
        // own fence while this one is still held, and repeats the cast and length check from the
        // original arguments.
        slowApplyAsInt(left, right, operator);
        return;
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // Reached only if the right pair was valid. A failing left pair likewise abandons the right
      // block read above, and the fallback re-reads both sides.
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsInt(left, right, operator);
        return;
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        // Each call handles one element pair; the index offset i + k and the address offset lftPos
        // + 4k must stay matched across the four calls.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4L);
        applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8L);
        applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12L);
        lftPos += 16L;
        i += 4;
      }

      // The tail is skipped when maxPos equals maxUnroll, meaning the unrolled loop already
      // reached the end. If the operator throws partway, elements already processed keep their new
      // values.
      if (maxPos != maxUnroll) {
        //Remaining ops
        doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Always throws UnsupportedOperationException naming the runtime class; this binding has no long
   * path.
   */
  @Override
  public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Always throws UnsupportedOperationException naming the runtime class; this binding has no
   * double path.
   */
  @Override
  public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }


  /**
   * Always throws UnsupportedOperationException naming the runtime class; this binding has no
   * float path.
   */
  @Override
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Waits for valid blocks by re-reading the volatile block and position until validateBlock
   * accepts them, then applies the operator with the same unrolled loop and tail as applyAsInt. It
   * is protected and does its own fence, cast and length handling, so it can be called directly as
   * well as from applyAsInt.
   */
  protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      //Get the vectors
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      //Checks length
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      //Takes blocks
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // This is the spin that the fast path in applyAsInt avoids. It has no limit, so the call
      // blocks until each side yields an accepted pair.
      if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      //Compute the block index (i.e the index of the vector in its own block)
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      //Computes pointers
      long lftPos = getPos(lftBlock, lftPosition, 2);
      final long maxPos = getMaxPos(lftPos, rghtLen, 2);
      //Unrolled code (so we iterate four by four)
      final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

      int i = 0;
      //Unrolled code (4 by 4)
      while (lftPos < maxUnroll) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4L);
        applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8L);
        applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12L);
        lftPos += 16L;
        i += 4;
      }

      if (maxPos != maxUnroll) {
        //Remaining ops
        doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }


  //Applies the operator to one left element and the matching right element, storing the result on the left
  public static void applyOperation(final int i, final IntBinaryOperator operator, final
  BufferIntegerVectorBlock rghtBlock, final int rghtBlockAddr, final long lftPos) {
    // Reads the left int at lftPos, combines it with right element rghtBlockAddr + i, and stores
    // the result back at the same address. For example, with Integer::sum, left 2 and right 3
    // leave 5 on the left.
    UNSAFE.putInt(lftPos, operator.applyAsInt(UNSAFE.getInt(lftPos), rghtBlock.readInt(rghtBlockAddr + i)) );
  }

  //Applies the operator to the elements left over after the unrolled loop
  public static void doRemains(int i, final IntBinaryOperator operator, final
  BufferIntegerVectorBlock rghtBlock, final int rghtBlockAddr, long lftPos, long maxPos) {
    // i and lftPos are parameters, so advancing them here does not change the caller's copies. The
    // loop stops at maxPos and runs zero times when lftPos already equals it.
    while (lftPos < maxPos) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
      lftPos += 4L;
      i++;
    }
  }


}
