/*
 * Applies element-wise arithmetic, copying or a caller-supplied operator from a right vector of
 * longs held in buffer-backed blocks onto a left vector of doubles read and written at raw memory
 * addresses through UNSAFE, changing the left values in place. Each operation takes the same path:
 * acquire a fence stamp, cast both vectors, check the left against the right length, obtain a
 * block and position for each side that pass validateBlock, turn the left position into an address
 * and two end bounds, then run a loop of four elements per pass followed by a one-element tail.
 * The right side is stepped by element index i from its block position while the left is stepped
 * in bytes, so the two counters must advance together. The stamp is released in a finally block
 * whenever it is non-null. applyAsDouble is the only apply variant that runs; it falls back to
 * slowApplyAsDouble when a first, plain read fails validation, and the int, long and float
 * variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding between two vectors. Allows to perform binary operations.
 *
 */
public class BufferLongToDirectDoubleVectorBinding extends AVectorBinding {


  /**
   * Adds each right long, widened to double, onto the matching left double for as many elements as
   * the right vector holds; the left vector is updated in place and nothing is returned.
   */
  @Override
  public void plus(IVector left, IVector right) {

    // The stamp is held for the whole body and handed back in the finally block, so an exception
    // from a cast, the index check or a read still releases it.
    Object stamp = acquireFence();
    try {
      // Casts are unchecked in their type argument: an argument that is not an IBlockVector fails
      // here with ClassCastException, but the block type is only checked when a block is later
      // used.
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      // The loop bounds below are computed from this right length, not from the size of the left
      // vector.
      int rghtLen = rght.size();
      // The index check on the left runs before any memory is written, with start 0 and the right
      // length, so anything it throws leaves every left value unchanged.
      lft.checkIndex(0, rghtLen);

      // A plain read of block and position is tried first; only if validateBlock rejects that pair
      // does the loop re-read both through the volatile getters, repeating until a pair validates,
      // with the position re-read on each pass so both come from the same attempt.
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
      }

      // Same validation scheme for the left side; both sides are settled before the first element
      // is touched.
      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
      }

      // rghtBlockAddr is the right vector's starting offset inside its block; readLong receives it
      // plus the element counter i, so right offsets grow by one per element, not by bytes.
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      // UNROLL_FACTOR is a byte step: 32 bytes is four doubles of DOUBLE_BYTES each, which is why
      // each unrolled pass has four statements and raises i by 32 / 8 = 4.
      final int UNROLL_FACTOR = 32;
      final int DOUBLE_BYTES = 8;


      // lftPos is a raw address passed straight to UNSAFE.getDouble and putDouble; it comes from
      // the validated left block and position, with the same DOUBLE_BYTES_NUM_POW constant used
      // for both bounds below.
      long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

      // maxPos ends the whole walk and maxUnroll ends the four-at-a-time part. Example: with
      // maxUnroll 64 bytes and maxPos 80 bytes past the start, the unrolled loop runs twice for
      // elements 0 to 7 and the tail loop handles 8 and 9.
      long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

      int i = 0;
      while (lftPos < maxUnroll) {

        // The long is promoted to double for the addition, so right values larger than 2^53 in
        // magnitude are rounded to the nearest double first.
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES, UNSAFE.getDouble(lftPos + DOUBLE_BYTES) + rghtBlock.readLong(rghtBlockAddr + 1 + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 2, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 2) + rghtBlock.readLong(rghtBlockAddr + 2 + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 3, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 3) + rghtBlock.readLong(rghtBlockAddr + 3 + i));


        // i and lftPos must stay in step: four right elements correspond to 32 left bytes.
        i += UNROLL_FACTOR / DOUBLE_BYTES;
        lftPos += UNROLL_FACTOR;
        }

      // Tail loop picks up i and lftPos where the unrolled loop stopped and finishes the remaining
      // elements one double at a time.
      while (lftPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += DOUBLE_BYTES;
          i++;
        }
      } finally {

    if (stamp != null) {
      releaseFence(stamp);
    }
    }

  }

/**
 * Same walk as plus, but each right value is clamped with Math.max(0, v) first, so only positive
 * values change the left. Example: left 1.5 with right -4 stays 1.5; with right 4 it becomes 5.5.
 */
@Override
public void plusPositiveValues(IVector left, IVector right) {

    Object stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          do {
            rghtBlock = rght.getBlockVolatile();
          } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
        }

        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
          do {
            lftBlock = lft.getBlockVolatile();
          } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final int UNROLL_FACTOR = 32;
        final int DOUBLE_BYTES = 8;


        long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

        long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

        int i = 0;
        while (lftPos < maxUnroll) {

          // Math.max(0, long) resolves to the long overload, so the clamp works on the exact long
          // before it is widened to double.
          UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES, UNSAFE.getDouble(lftPos + DOUBLE_BYTES) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + 1 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 2, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 2) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + 2 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 3, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 3) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + 3 + i)));


          i += UNROLL_FACTOR / DOUBLE_BYTES;
          lftPos += UNROLL_FACTOR;
        }

      while (lftPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0,rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += DOUBLE_BYTES;
        i++;
      }
    } finally {

      if (stamp != null) {
        releaseFence(stamp);
      }
    }

 }

/**
 * Math.min(0, v) keeps only negative right values. Example: left 1.5 with right -4 becomes -2.5;
 * with right 4 it stays 1.5.
 */
@Override
public void plusNegativeValues(IVector left, IVector right) {

    Object stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          do {
            rghtBlock = rght.getBlockVolatile();
          } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
        }

        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
          do {
            lftBlock = lft.getBlockVolatile();
          } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final int UNROLL_FACTOR = 32;
        final int DOUBLE_BYTES = 8;


        long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

        long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

        int i = 0;
        while (lftPos < maxUnroll) {

          // Zero and positive right values contribute 0.0 here, leaving the left element
          // unchanged.
          UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0,rghtBlock.readLong(rghtBlockAddr + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES, UNSAFE.getDouble(lftPos + DOUBLE_BYTES) + Math.min(0,rghtBlock.readLong(rghtBlockAddr + 1 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 2, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 2) + Math.min(0,rghtBlock.readLong(rghtBlockAddr + 2 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 3, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 3) + Math.min(0,rghtBlock.readLong(rghtBlockAddr + 3 + i)));


          i += UNROLL_FACTOR / DOUBLE_BYTES;
          lftPos += UNROLL_FACTOR;
        }

      while (lftPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0,rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += DOUBLE_BYTES;
        i++;
      }
    } finally {

      if (stamp != null) {
        releaseFence(stamp);
      }
    }

 }

  /**
   * Subtracts each widened right long from the matching left double in place. Example: left 10.0
   * with right 3 becomes 7.0.
   */
  @Override
  public void minus(IVector left, IVector right) {

    Object stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final int UNROLL_FACTOR = 32;
      final int DOUBLE_BYTES = 8;


      long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

      long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

      int i = 0;
      while (lftPos < maxUnroll) {

        // Same element pairing as plus: offset i on the right, address lftPos on the left.
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES, UNSAFE.getDouble(lftPos + DOUBLE_BYTES) - rghtBlock.readLong(rghtBlockAddr + 1 + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 2, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 2) - rghtBlock.readLong(rghtBlockAddr + 2 + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 3, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 3) - rghtBlock.readLong(rghtBlockAddr + 3 + i));


        i += UNROLL_FACTOR / DOUBLE_BYTES;
        lftPos += UNROLL_FACTOR;
        }

      while (lftPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += DOUBLE_BYTES;
          i++;
        }
      } finally {

    if (stamp != null) {
      releaseFence(stamp);
    }
    }

  }

/**
 * Subtracts only positive right values, each negative one being replaced by 0. Example: left 10.0
 * with right 3 becomes 7.0; with right -3 it stays 10.0.
 */
@Override
public void minusPositiveValues(IVector left, IVector right) {

    Object stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          do {
            rghtBlock = rght.getBlockVolatile();
          } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
        }

        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
          do {
            lftBlock = lft.getBlockVolatile();
          } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final int UNROLL_FACTOR = 32;
        final int DOUBLE_BYTES = 8;


        long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

        long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

        int i = 0;
        while (lftPos < maxUnroll) {

          UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES, UNSAFE.getDouble(lftPos + DOUBLE_BYTES) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + 1 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 2, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 2) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + 2 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 3, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 3) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + 3 + i)));


          i += UNROLL_FACTOR / DOUBLE_BYTES;
          lftPos += UNROLL_FACTOR;
        }

      while (lftPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0,rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += DOUBLE_BYTES;
        i++;
      }
    } finally {

      if (stamp != null) {
        releaseFence(stamp);
      }
    }

 }

/**
 * Subtracts Math.min(0, v), so negative right values are subtracted and the left grows by their
 * magnitude. Example: left 10.0 with right -3 becomes 13.0; with right 3 it stays 10.0.
 */
@Override
public void minusNegativeValues(IVector left, IVector right) {

    Object stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          do {
            rghtBlock = rght.getBlockVolatile();
          } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
        }

        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
          do {
            lftBlock = lft.getBlockVolatile();
          } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final int UNROLL_FACTOR = 32;
        final int DOUBLE_BYTES = 8;


        long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

        long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

        int i = 0;
        while (lftPos < maxUnroll) {

          // Subtracting a negative clamp adds its magnitude; a right value of 0 leaves the left
          // element as it was.
          UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0,rghtBlock.readLong(rghtBlockAddr + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES, UNSAFE.getDouble(lftPos + DOUBLE_BYTES) - Math.min(0,rghtBlock.readLong(rghtBlockAddr + 1 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 2, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 2) - Math.min(0,rghtBlock.readLong(rghtBlockAddr + 2 + i)));

          UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 3, UNSAFE.getDouble(lftPos + DOUBLE_BYTES * 3) - Math.min(0,rghtBlock.readLong(rghtBlockAddr + 3 + i)));


          i += UNROLL_FACTOR / DOUBLE_BYTES;
          lftPos += UNROLL_FACTOR;
        }

      while (lftPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0,rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += DOUBLE_BYTES;
        i++;
      }
    } finally {

      if (stamp != null) {
        releaseFence(stamp);
      }
    }

 }

  /**
   * Overwrites each of the first rghtLen left doubles with the widened right long; old left values
   * are never read. Example: right 7 writes 7.0.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {

    Object stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final int UNROLL_FACTOR = 32;
      final int DOUBLE_BYTES = 8;


      long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

      long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

      int i = 0;
      while (lftPos < maxUnroll) {

        // Only putDouble is used here, so the rounding of large longs is the only change a value
        // undergoes.
        UNSAFE.putDouble(lftPos, rghtBlock.readLong(rghtBlockAddr + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES, rghtBlock.readLong(rghtBlockAddr + 1 + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 2, rghtBlock.readLong(rghtBlockAddr + 2 + i));

        UNSAFE.putDouble(lftPos + DOUBLE_BYTES * 3, rghtBlock.readLong(rghtBlockAddr + 3 + i));


        i += UNROLL_FACTOR / DOUBLE_BYTES;
        lftPos += UNROLL_FACTOR;
        }

      while (lftPos < maxPos) {
        UNSAFE.putDouble(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += DOUBLE_BYTES;
          i++;
        }
      } finally {

    if (stamp != null) {
      releaseFence(stamp);
    }
    }

  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Throws UnsupportedOperationException naming the runtime class, before any fence is taken or
   * vector is cast.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Throws the same way as applyAsInt; long operators are not applied by this binding.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Calls operator on each pair with the left double first and the widened right long second,
   * storing the result back into the left slot. Unlike the other operations, a failed first
   * validation is not retried here but handed to slowApplyAsDouble.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {

    Object stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // The fallback takes its own stamp and starts again from the casts and index check; this
        // method's stamp stays held during that call and is released by the finally block after
        // the return.
        slowApplyAsDouble(left,right, operator);
        return;
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // If the left fails after the right passed, the slow path still re-reads the right side too;
      // no element has been written at this point.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsDouble(left,right, operator);
        return;
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final int UNROLL_FACTOR = 32;
      final int DOUBLE_BYTES = 8;


      long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

      long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

      int i = 0;
      while (lftPos < maxUnroll) {

        // Each call uses i + k as the right offset and lftPos + k * DOUBLE_BYTES as the left
        // address, so the four calls cover consecutive elements.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + DOUBLE_BYTES);
        applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 2 * DOUBLE_BYTES);
        applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 3 * DOUBLE_BYTES);


        i += UNROLL_FACTOR / DOUBLE_BYTES;
        lftPos += UNROLL_FACTOR;
      }

      // When maxPos equals maxUnroll the unrolled loop already reached the end; otherwise
      // doRemains continues from the current i and lftPos.
      if (maxPos != maxUnroll) {
        //Remains
        doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
      }
    } finally {

    if (stamp != null) {
      releaseFence(stamp);
    }
    }

  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    // Throws like the other unsupported apply variants; float operators are not applied by this
    // binding.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Same pass as applyAsDouble, except that it spins on the volatile getters until each block and
   * position validate instead of falling back, and it holds its own fence stamp for the duration.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    Object  stamp = acquireFence();
    try {
      IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition = rght.getPositionVolatile()));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition = lft.getPositionVolatile()));
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

      final int UNROLL_FACTOR = 32;
      final int DOUBLE_BYTES = 8;


      long lftPos = getPos(lftBlock, lftPosition, DOUBLE_BYTES_NUM_POW);

      long maxPos = getMaxPos(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW);
      long maxUnroll = getMaxUnroll(lftPos, rghtLen, DOUBLE_BYTES_NUM_POW, UNROLL_FACTOR);

      int i = 0;
      while (lftPos < maxUnroll) {

        // Element pairing matches applyAsDouble, so both paths give the same result for the same
        // inputs once blocks validate.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + DOUBLE_BYTES);
        applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 2 * DOUBLE_BYTES);
        applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 3 * DOUBLE_BYTES);


        i += UNROLL_FACTOR / DOUBLE_BYTES;
        lftPos += UNROLL_FACTOR;
      }

      if (maxPos != maxUnroll) {
        //Remains
        doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
      }
    } finally {

      if (stamp != null) {
        releaseFence(stamp);
      }
    }

  }

    /**
     * Handles one element: reads the left double at lftPos and the right long at rghtBlockAddr +
     * i, calls operator with left first, and stores the result at lftPos. Neither the address nor
     * the offset is checked here, so callers must keep both inside their validated blocks.
     */
    public static void applyOperation(int i, DoubleBinaryOperator operator, BufferLongVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
      UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtBlock.readLong(rghtBlockAddr + i)));
    }

    /**
     * Calls applyOperation for each 8-byte step from lftPos up to, but not including, maxPos,
     * raising i by one per step. Example: lftPos 16 bytes below maxPos with i = 8 processes
     * elements 8 and 9; if lftPos is already at or past maxPos nothing runs.
     */
    public static void doRemains(int i, DoubleBinaryOperator operator, BufferLongVectorBlock rghtBlock, int rghtBlockAddr, long lftPos, long maxPos) {

      // Must match the 8-byte step the callers use for lftPos, or left addresses and right offsets
      // would drift apart.
      final int DOUBLE_BYTES = 8;
      while (lftPos < maxPos) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += DOUBLE_BYTES;
        i++;
      }
    }


}
