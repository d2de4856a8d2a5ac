/*
 * Adds, subtracts, copies or combines int elements from the right vector into the float elements
 * of the left vector, changing the left in place. Each arithmetic, copy and applyAsFloat method
 * takes a fence from the base binding, casts both arguments to block vectors and range-checks the
 * left against the right's length. It then fetches each side's block and position, rereading them
 * through the volatile getters until validateBlock accepts the pair, and turns the positions into
 * int block addresses. A loop over the right's elements then reads ints and adds or writes floats
 * at matching offsets. applyAsFloat tries the plain reads once and falls back to slowApplyAsFloat,
 * and both share the per-element step in the static applyOperation.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} for vector of type Integer to vector of type ArrayBlockFloat
 */
public class BufferIntegerToArrayBlockFloatVectorBinding extends AVectorBinding {

    /**
     * Adds each int of right to the element at the same offset in left, converting the int to
     * float first; left elements past right's size are left untouched.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void plus(IVector left, IVector right) {
        // The fence may be null, so the finally block releases it only when one was actually
        // handed out.
        final Object fence = acquireFence();

        try {
            // Unchecked casts: a right that is not an IBlockVector, or a left that is not one,
            // fails here with ClassCastException before anything is read or written.
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            // Only the right's size drives the loop, so checking the left at offsets 0 to rghtLen
            // before any block is read keeps every write inside the range the left was checked
            // for; with a size of 0 the loop writes nothing.
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // The block and position are read as a pair; if validateBlock rejects the plain reads,
            // the loop below keeps rereading both through the volatile getters until it accepts a
            // pair, with no timeout.
            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            // Same fetch-and-retry for the left side, done after the right so both blocks are
            // settled before the loop starts.
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            // The long positions become int base addresses inside their blocks; element i of each
            // vector is then found at base plus i.
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                // An int converts to float exactly only up to 16777216 in magnitude; 16777217, for
                // example, is added as 16777216f.
                lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
            }

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Like plus, but only the positive part of each right element is added: Math.max(0, x) turns
     * -5 into 0 and keeps 7, so 7 is added and the left element for -5 stays the same.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Adds only the negative part of each right element: Math.min(0, x) keeps -3 and turns 4 into
     * 0, so left grows by -3 where right is -3 and is unchanged where right is 4.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Subtracts each right element from left by adding its negation, so right 5 adds -5 and right
     * -2 adds 2.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void minus(IVector left, IVector right) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
            }

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Subtracts only positive right elements: for 6 it adds -max(0, 6) = -6, for -4 it adds -0,
     * which leaves the left float as it was.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Subtracts only negative right elements: for -3 it adds -min(0, -3) = 3, so left rises;
     * positive elements add 0.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Overwrites left elements 0 to size-1 with right's ints converted to float, using writeFloat
     * instead of addFloat, so earlier left contents in that range are discarded.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void copyFrom(IVector left, IVector right) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
            }

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Returns false whatever the two vectors hold.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * The int, long and double operator variants are not offered by this binding; each throws
     * UnsupportedOperationException naming the concrete class, and only applyAsFloat does work.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Replaces each left element with operator(leftFloat, rightInt), reading the left value before
     * writing it at the same offset. The plain reads are tried once; if either side fails
     * validation, the whole call is handed to slowApplyAsFloat.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            // The fallback runs while this method still holds its own fence; slowApplyAsFloat
            // takes a second one, and this method's finally releases the first only after the
            // fallback returns.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                slowApplyAsFloat(left, right, operator);
                return;
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            // A left-side failure also restarts from scratch in the slow path, which refetches the
            // right block too, so nothing from this attempt's reads is reused.
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                slowApplyAsFloat(left, right, operator);
                return;
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            // The right's int is widened to float as it is passed to the operator, so large ints
            // lose precision the same way as in plus.
            for (int i = 0; i < rghtLen; i++)
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Does the same work as applyAsFloat but, like the arithmetic methods, spins on the volatile
     * getters until each side's block validates instead of giving up.
     */
    @SuppressWarnings("unchecked")
    protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        final Object fence = acquireFence();

        try {
            final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();

            // The retry loop has no bound, so this call waits for as long as validateBlock keeps
            // rejecting the volatile reads.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();

            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++)
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);

        } finally {
            if (fence != null)
                releaseFence(fence);
        }
    }

    /**
     * Combines one pair of elements at offset i: reads left's float and right's int from their
     * base addresses plus i, applies the operator and writes the result back into left at the same
     * offset. It checks no bounds itself, relying on the caller's checkIndex and loop limit.
     */
    public static void applyOperation(int i, FloatBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr,
                                            ArrayFloatVector lftBlock, int lftBlockAddr) {
        lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
    }
}
