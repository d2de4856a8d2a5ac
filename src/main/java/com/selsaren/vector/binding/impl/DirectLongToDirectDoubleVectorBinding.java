/*
 * Applies element-wise arithmetic in place to a vector of doubles, using a vector of longs as the
 * right operand, by reading and writing raw memory through UNSAFE. Every operation follows the
 * same path. It acquires a fence, casts both arguments to block vectors and checks left against
 * right's size. It then obtains a validated block and position for each side, turns them into
 * start addresses, and walks both with a four-element unrolled loop followed by a one-element
 * tail. Each right long is widened to double before it is combined with the left value, which is
 * overwritten, and the fence is released in a finally block when acquireFence returned non-null.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** Binary operations between a left {@link DirectDoubleVectorBlock} and a right {@link DirectLongVectorBlock}. */
public class DirectLongToDirectDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right long to the matching left double in place, over the elements of right; right
   * is only read. The long is widened to double before the addition, so magnitudes beyond 2^53 may
   * round: 9007199254740993L is added as 9007199254740992.0.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // The fence is taken before the try, so the finally only releases what was actually acquired;
    // a null fence means there is nothing to release.
    final Object fence = acquireFence();
    try {
      // The generic block type is not checked by these casts, but an argument that is not an
      // IBlockVector throws ClassCastException here, inside the try, so the fence is still
      // released.
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      // Both loops are driven by right's length, so left is checked for that range before any raw
      // address is read or written.
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // A plain read of block and position is tried first. Only if validateBlock rejects the pair
      // does the code spin, re-reading both through the volatile getters on every pass until a
      // pair validates. Block and position are re-read together because the start address is
      // derived from both.
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        }
      }
      // The same fast-then-spin read is done for the left vector, independently of the right one.
      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
        }
      }
      // Both addresses then advance by the same byte count, which keeps element i of right aligned
      // with element i of left because long and double are both 8 bytes wide.
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      // maxPos bounds the whole walk on the right side and maxUnroll bounds the four-at-a-time
      // part. For example, with maxUnroll 64 and maxPos 80 bytes past the start, the unrolled loop
      // runs twice over 8 elements and the tail loop runs twice over 2 more.
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      // Each pass handles the elements at offsets 0, 8, 16 and 24, then moves both addresses 32
      // bytes ahead.
      while (rghtPos < maxUnroll) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getLong(rghtPos));
        UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + UNSAFE.getLong(rghtPos + 8));
        UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + UNSAFE.getLong(rghtPos + 16));
        UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + UNSAFE.getLong(rghtPos + 24));
        rghtPos += 32;
        lftPos += 32;
      }

      // Finishes the elements left over after the last full group of four, one 8-byte step at a
      // time.
      while (rghtPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getLong(rghtPos));
        rghtPos += 8L;
        lftPos += 8L;
      }
    } finally {
      // Runs on both normal return and exception, including a failed checkIndex.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Works like plus, but each right value is first clamped with Math.max(0L, v), so negatives
   * contribute nothing. Left 1.5 with right -4 stays 1.5, and with right 4 it becomes 5.5.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {

  		final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
  	    final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;


  	    final int rghtLen = rght.size();
  	    lft.checkIndex(0, rghtLen);

  	    DirectLongVectorBlock rghtBlock = rght.getBlock();
  	    long rghtPosition = rght.getPosition();
  	    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
  	      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
  	      }
  	    }
  	    DirectDoubleVectorBlock lftBlock = lft.getBlock();
  	    long lftPosition = lft.getPosition();
  	    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
  	      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
  	      }
  	    }
  	    long rghtPos = getPos(rghtBlock, rghtPosition, 3);
  	    long lftPos = getPos(lftBlock, lftPosition, 3);
  	    final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
  	    final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

  	    while (rghtPos < maxUnroll) {
  	      // The clamp is applied to the long before widening, so Long.MIN_VALUE simply becomes 0.
  	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0L, UNSAFE.getLong(rghtPos)));
  	        UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.max(0L, UNSAFE.getLong(rghtPos + 8)));
  	        UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.max(0L, UNSAFE.getLong(rghtPos + 16)));
  	        UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.max(0L, UNSAFE.getLong(rghtPos + 24)));
  	        rghtPos += 32;
  	        lftPos += 32;
  	    }

  	    while (rghtPos < maxPos) {
  	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0L, UNSAFE.getLong(rghtPos)));
  	      rghtPos += 8L;
  	      lftPos += 8L;
  	    }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the non-positive part of each right value, via Math.min(0L, v). Left 10.0 with right
   * -3 becomes 7.0, and with right 3 it stays 10.0.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
		final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;


	    final int rghtLen = rght.size();
	    lft.checkIndex(0, rghtLen);

	    DirectLongVectorBlock rghtBlock = rght.getBlock();
	    long rghtPosition = rght.getPosition();
	    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
	      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
	      }
	    }
	    DirectDoubleVectorBlock lftBlock = lft.getBlock();
	    long lftPosition = lft.getPosition();
	    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
	      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
	      }
	    }
	    long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	    long lftPos = getPos(lftBlock, lftPosition, 3);
	    final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
	    final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

	    while (rghtPos < maxUnroll) {
	      // Math.min returns a long that is widened only for the addition, so Long.MIN_VALUE
	      // contributes -9.223372036854775808E18 without any long overflow.
	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0L, UNSAFE.getLong(rghtPos)));
	        UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.min(0L, UNSAFE.getLong(rghtPos + 8)));
	        UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.min(0L, UNSAFE.getLong(rghtPos + 16)));
	        UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.min(0L, UNSAFE.getLong(rghtPos + 24)));
	        rghtPos += 32;
	        lftPos += 32;
	    }

	    while (rghtPos < maxPos) {
	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0L, UNSAFE.getLong(rghtPos)));
	      rghtPos += 8L;
	      lftPos += 8L;
	    }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Neither argument is read and no fence is taken, so this returns false even when both arguments
   * are the same vector.
   */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    // Comparison is not supported by this binding.
    return false;
  }

  /**
   * Subtracts each right long, widened to double, from the matching left double in place. The
   * layout and tail handling are the same as in plus, and only the operator differs.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        }
      }
      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
        }
      }
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      while (rghtPos < maxUnroll) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getLong(rghtPos));
        UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - UNSAFE.getLong(rghtPos + 8));
        UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - UNSAFE.getLong(rghtPos + 16));
        UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - UNSAFE.getLong(rghtPos + 24));
        rghtPos += 32;
        lftPos += 32;
      }

      while (rghtPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getLong(rghtPos));
        rghtPos += 8L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part of each right value, Math.max(0L, v). Left 10.0 with right 3
   * becomes 7.0, and right -3 leaves it at 10.0.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
		final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;


	    final int rghtLen = rght.size();
	    lft.checkIndex(0, rghtLen);

	    DirectLongVectorBlock rghtBlock = rght.getBlock();
	    long rghtPosition = rght.getPosition();
	    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
	      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
	      }
	    }
	    DirectDoubleVectorBlock lftBlock = lft.getBlock();
	    long lftPosition = lft.getPosition();
	    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
	      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
	      }
	    }
	    long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	    long lftPos = getPos(lftBlock, lftPosition, 3);
	    final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
	    final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

	    while (rghtPos < maxUnroll) {
	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0L, UNSAFE.getLong(rghtPos)));
	        UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.max(0L, UNSAFE.getLong(rghtPos + 8)));
	        UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.max(0L, UNSAFE.getLong(rghtPos + 16)));
	        UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.max(0L, UNSAFE.getLong(rghtPos + 24)));
	        rghtPos += 32;
	        lftPos += 32;
	    }

	    while (rghtPos < maxPos) {
	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0L, UNSAFE.getLong(rghtPos)));
	      rghtPos += 8L;
	      lftPos += 8L;
	    }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Because Math.min(0L, v) is subtracted, a negative right value raises left by its magnitude and
   * a positive one is ignored. Left 10.0 with right -3 becomes 13.0, and right 3 leaves it at
   * 10.0.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
		final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;


	    final int rghtLen = rght.size();
	    lft.checkIndex(0, rghtLen);

	    DirectLongVectorBlock rghtBlock = rght.getBlock();
	    long rghtPosition = rght.getPosition();
	    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
	      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
	      }
	    }
	    DirectDoubleVectorBlock lftBlock = lft.getBlock();
	    long lftPosition = lft.getPosition();
	    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
	      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
	      }
	    }
	    long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	    long lftPos = getPos(lftBlock, lftPosition, 3);
	    final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
	    final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

	    while (rghtPos < maxUnroll) {
	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0L, UNSAFE.getLong(rghtPos)));
	        UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.min(0L, UNSAFE.getLong(rghtPos + 8)));
	        UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.min(0L, UNSAFE.getLong(rghtPos + 16)));
	        UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.min(0L, UNSAFE.getLong(rghtPos + 24)));
	        rghtPos += 32;
	        lftPos += 32;
	    }

	    while (rghtPos < maxPos) {
	      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0L, UNSAFE.getLong(rghtPos)));
	      rghtPos += 8L;
	      lftPos += 8L;
	    }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites left doubles with right longs without reading the old left values. Only as many
   * left elements are written as the right walk covers, and any further left elements keep their
   * values.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        }
      }
      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
        }
      }
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      while (rghtPos < maxUnroll) {
        // putDouble is given a long, which Java widens to double, so 3L is stored as 3.0.
        UNSAFE.putDouble(lftPos, UNSAFE.getLong(rghtPos));
        UNSAFE.putDouble(lftPos + 8, UNSAFE.getLong(rghtPos + 8));
        UNSAFE.putDouble(lftPos + 16, UNSAFE.getLong(rghtPos + 16));
        UNSAFE.putDouble(lftPos + 24, UNSAFE.getLong(rghtPos + 24));
        rghtPos += 32;
        lftPos += 32;
      }

      while (rghtPos < maxPos) {
        UNSAFE.putDouble(lftPos, UNSAFE.getLong(rghtPos));
        rghtPos += 8L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Replaces each left value with operator.applyAsDouble(left, right), with right widened to
   * double. Unlike the other methods it does not spin when a block fails validation. It hands the
   * whole job to slowApplyAsDouble and returns, and that method starts again from the casts.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // slowApplyAsDouble acquires its own fence while this method's fence is still held. The
        // return leaves through the finally below, so the outer fence is released after the inner
        // one.
        slowApplyAsDouble(left, right, operator);
        return;
      }
      // If right validated but left did not, right's plain reads are discarded, because the slow
      // path reads both sides again.
      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsDouble(left, right, operator);
        return;
      }
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      while (rghtPos < maxUnroll) {
        // applyOperation takes the right address first and the left second, the reverse of the
        // operator's argument order.
        applyOperation(operator, rghtPos, lftPos);
        applyOperation(operator, rghtPos + 8, lftPos + 8);
        applyOperation(operator, rghtPos + 16, lftPos + 16);
        applyOperation(operator, rghtPos + 24, lftPos + 24);
        rghtPos += 32;
        lftPos += 32;
      }

      // When the unrolled loop stopped exactly at maxPos, nothing remains. doRemains would also
      // exit at once in that case, so this check only saves a call.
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
   * Performs the same walk as applyAsDouble, but waits for valid blocks by spinning on the
   * volatile getters instead of falling back. It therefore reaches the loops once both pairs
   * validate. Being protected, it can be overridden to change how the fallback works.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        }
      }
      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
        }
      }
      // From here on the walk matches applyAsDouble's fast path, with the same unroll and tail
      // split.
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
      final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

      while (rghtPos < maxUnroll) {
        applyOperation(operator, rghtPos, lftPos);
        applyOperation(operator, rghtPos + 8, lftPos + 8);
        applyOperation(operator, rghtPos + 16, lftPos + 16);
        applyOperation(operator, rghtPos + 24, lftPos + 24);
        rghtPos += 32;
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
   * Applies the operator one element at a time from the given addresses up to, but not including,
   * maxPos on the right side. The positions are local copies, so the caller's variables are not
   * advanced. It does no bounds checking or fence handling of its own, so callers must pass
   * addresses that were already checked and derived from validated blocks.
   */
  public static void doRemains(DoubleBinaryOperator operator, long rghtPos, long lftPos, final long maxPos) {
    while (rghtPos < maxPos) {
      applyOperation(operator, rghtPos, lftPos);
      rghtPos += 8L;
      lftPos += 8L;
    }
  }

  /**
   * Reads the left double and the right long at the two raw addresses, passes them as (left,
   * right) to the operator, and writes the result back over the left value; right memory is only
   * read. With (a, b) -> a * b, left 2.5 and right 4 store 10.0.
   */
  public static void applyOperation(DoubleBinaryOperator operator, long rghtPos, long lftPos) {
    UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), UNSAFE.getLong(rghtPos)));
  }

  /**
   * Throws for any input, even null vectors, before taking a fence or reading either argument; the
   * int and long forms below behave the same way.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }


  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }
}
