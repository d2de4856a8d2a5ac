/*
 * Applies element-wise updates from a right vector backed by long buffer blocks to a left vector
 * backed by double buffer blocks: add, subtract, add or subtract only the positive or only the
 * negative right values, copy, and apply any double operator. The arithmetic, copy and operator
 * methods share one path: take a fence, cast both vectors, check the left range against the right
 * size, get a validated block and position for each vector, turn positions into block addresses,
 * then loop over the right's elements writing into the left block. The fence is released in a
 * finally block, so it is returned even when a cast, range check or operator throws. equals
 * reports false, and the int, long and float operator variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Holds no fields of its own; all state lives in the two vectors passed to each call and in
 * whatever fence the parent hands out.
 */
public class BufferLongToBufferDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds each right long to the matching left double, so left[i] becomes left[i] + right[i] for
     * i below the right's size; left elements at or past that size are not touched.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // The fence is taken before anything else so the reads of block and position below happen
        // while it is held; a null fence is allowed and simply means nothing is released later.
        final Object fence = acquireFence();
        try {
            // Raw casts: the caller must pass a left vector whose blocks are double buffer blocks
            // and a right vector whose blocks are long buffer blocks, or a ClassCastException is
            // thrown inside the try and the fence is still released.
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            // The right vector's size drives the loop, and checkIndex on the left with 0 and that
            // size runs before any write, so a left vector too short for the right's elements
            // fails here rather than part-way through the update.
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            // Block and position are first read through the plain getters; only if that pair fails
            // validation are both re-read together through the volatile getters, repeatedly, until
            // a matching valid pair is seen. The thread busy-waits with no limit during that time.
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            // The left vector gets the same validate-then-spin treatment, after the right one, so
            // both block references used by the loop are pairs that passed validateBlock.
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            // Each long position is reduced to an int address inside its block; element i of a
            // vector is then read or written at that address plus i.
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
            }
        } finally {
            // Only a non-null fence is released, matching acquireFence being allowed to return
            // null.
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive right values: Math.max(0, x) turns negatives into 0, so right values
     * [-3, 5] add [0, 5] to the left.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // The 0 is widened to long, so Math.max compares longs and the result is converted
                // only when handed to addDouble.
                lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative right values: Math.min(0, x) turns positives into 0, so right values
     * [-3, 5] add [-3, 0] to the left.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts each right value from the matching left value by adding its negation through
     * addDouble.
     */
    @Override
    public void minus(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // The negation is done on the long read from the right block before it reaches
                // addDouble, so left[i] changes by -right[i].
                lftBlock.addDouble(lftBlockAddr + i, -(rghtBlock.readLong(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only positive right values: right values [-3, 5] give -max(0, x) = [0, -5], so the
     * left loses 5 at the second slot and is unchanged at the first.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only negative right values, which raises the left: right values [-3, 5] give
     * -min(0, x) = [3, 0], so the first left element grows by 3.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites the first right-size left elements with the right's values through writeDouble
     * instead of adding; the left's earlier contents at those slots are discarded.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Always answers false, whatever the contents of the two vectors, without reading either
     * vector or taking a fence.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * The int, long and float operator variants are not supported for this long-to-double pairing
     * and throw at once, before any fence is taken.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Fast path for an arbitrary operator: each left element becomes operator(left[i], right[i])
     * with the right long passed as a double.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // Unlike the arithmetic methods, a failed first validation does not spin here; the
            // whole call is handed to slowApplyAsDouble and this method returns.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                slowApplyAsDouble(left, right, operator);
                return;
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            // Reaching here means the right block already validated, but the slow path starts over
            // and re-reads both vectors, so no element has been written yet when it takes over.
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                slowApplyAsDouble(left, right, operator);
                return;
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            // Elements are processed in increasing index order, so an operator that throws at
            // index k leaves left elements below k already updated and the rest untouched.
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
            }
        } finally {
            // When the slow path ran, this fence is released after the slow path has released its
            // own, so the two are freed in reverse order of acquisition.
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Same sequence as the arithmetic methods: range check, plain read of block and position, then
     * a spin on the volatile getters until each pair validates, followed by the element loop
     * through applyOperation.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        // A second fence is taken here, nested inside the one still held by applyAsDouble when
        // called from there.
        final Object fence = acquireFence();
        try {
            IBlockVector<BufferLongVectorBlock> rght = (IBlockVector) right;
            IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // If the right pair fails validation again, this loop keeps re-reading through the
            // volatile getters until it passes, so the call does not return until it has valid
            // blocks.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        (rghtBlock = rght.getBlockVolatile()),
                        (rghtPosition = rght.getPositionVolatile()))) {
                }
            }
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        (lftBlock = lft.getBlockVolatile()),
                        (lftPosition = lft.getPositionVolatile()))) {
                }
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Reads left[i] and right[i] from the two blocks at their base address plus i and writes the
     * operator's result back to the same left slot. Static and stateless, so it depends only on
     * its arguments.
     */
    public static void applyOperation(final int i, final DoubleBinaryOperator operator, final BufferLongVectorBlock rghtBlock, final int rghtBlockAddr, final BufferDoubleVectorBlock lftBlock, final int lftBlockAddr) {
        // The right long is widened to double for the operator, so values beyond 2^53 may be
        // rounded: 9007199254740993L reaches the operator as 9007199254740992.0.
        lftBlock.writeDouble(
                lftBlockAddr + i,
                operator.applyAsDouble(
                        lftBlock.readDouble(lftBlockAddr + i),
                        rghtBlock.readLong(rghtBlockAddr + i)));
    }
}
