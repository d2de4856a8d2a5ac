/*
 * Adds, subtracts, copies or combines, element by element, an int vector held in a buffer block
 * into a double vector held in direct memory, writing each result back into the left vector in
 * place. Each arithmetic and copy operation takes the same path: take a fence, cast both vectors
 * to their block types, pass the left vector to checkIndex with the right vector's length, obtain
 * a block/position pair for each side that validateBlock accepts, then walk the left memory with a
 * byte cursor and the right block with an element index in step. A four-wide unrolled loop covers
 * most elements and a single-step loop finishes the rest. applyAsDouble hands the work to
 * slowApplyAsDouble when a first read of either pair is rejected, while the int, long and float
 * operator variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Pairs a right operand of int elements, read through BufferIntegerVectorBlock.readInt, with a
 * left operand of doubles reached through UNSAFE addresses. The static helpers at the end are
 * shared by the operator-driven paths, and only the left vector is ever written.
 */
public class BufferIntegerToDirectDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds each right int, widened to double, to the matching left double. Widening int to double
     * is exact, so the only rounding happens in the double addition itself; for instance a left
     * 0.5 plus a right 3 stores 3.5.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // The fence is taken before any block is read and released in the finally clause, so it is
        // returned even when a cast or checkIndex throws. A null fence means there is nothing to
        // release.
        Object fence = acquireFence();
        try {
            // A vector that is not an IBlockVector fails here with ClassCastException; the block
            // type itself is only checked when the result of getBlock is assigned below, still
            // before any memory is touched.
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            // The loop bounds below are built from the right vector's size alone, so the left
            // vector goes through checkIndex with that length before any write.
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // Block and position are read as a pair and must pass validateBlock together, because
            // rghtBlockAddr below is derived from this position and used with this block. If the
            // plain reads give a rejected pair, the loop re-reads both through the volatile
            // getters and repeats until a pair is accepted.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            // The left side gets the same treatment; the accepted pair feeds getPos, whose result
            // is the first address handed to UNSAFE.
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            // Right elements are addressed as this base plus an element index i, not in bytes:
            // each step adds 1 to i while the left cursor moves 8.
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            // The 3 passed here and below is the shift for 8-byte doubles, matching the 8, 16 and
            // 24 byte offsets and the 32-byte stride of the loops. maxPos marks where the tail
            // loop stops and maxUnroll where the four-wide loop stops.
            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            // Invariant for both loops: i equals the number of doubles already processed, so
            // lftPos minus its start is 8 * i and left slot k pairs with right element k.
            int i  = 0;

            // Four elements per pass cut loop overhead. Example: if maxUnroll lies 64 bytes past
            // the start and maxPos 80 bytes past it, this loop runs twice, leaving lftPos 64 bytes
            // in and i at 8.
            while (lftPos < maxUnroll) {
                UNSAFE.putDouble(lftPos,        UNSAFE.getDouble(lftPos)        + ((double) rghtBlock.readInt(rghtBlockAddr + i)));
                UNSAFE.putDouble(lftPos + 8,    UNSAFE.getDouble(lftPos + 8)    + ((double) rghtBlock.readInt(rghtBlockAddr + i + 1)));
                UNSAFE.putDouble(lftPos + 16,   UNSAFE.getDouble(lftPos + 16)   + ((double) rghtBlock.readInt(rghtBlockAddr + i + 2)));
                UNSAFE.putDouble(lftPos + 24,   UNSAFE.getDouble(lftPos + 24)   + ((double) rghtBlock.readInt(rghtBlockAddr + i + 3)));
                lftPos += 32;
                i += 4;
            }

            // The tail finishes what the unrolled loop left; continuing the example, it runs twice
            // more and ends with i at 10. When maxPos equals maxUnroll it does not run at all.
            while(lftPos < maxPos) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + ((double) rghtBlock.readInt(rghtBlockAddr + i)));
                lftPos += 8;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Same traversal as plus, but a negative right value is clamped to 0 by Math.max before
     * widening, so only positive entries change the left side: a right -5 adds 0.0 and a right 7
     * adds 7.0.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            int i  = 0;

            while (lftPos < maxUnroll) {
                UNSAFE.putDouble(lftPos,        UNSAFE.getDouble(lftPos)        + ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i))));
                UNSAFE.putDouble(lftPos + 8,    UNSAFE.getDouble(lftPos + 8)    + ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1))));
                UNSAFE.putDouble(lftPos + 16,   UNSAFE.getDouble(lftPos + 16)   + ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2))));
                UNSAFE.putDouble(lftPos + 24,   UNSAFE.getDouble(lftPos + 24)   + ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3))));
                lftPos += 32;
                i += 4;
            }

            while(lftPos < maxPos) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i))));
                lftPos += 8;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Mirror of plusPositiveValues using Math.min(0, x): only negative right entries contribute,
     * so a right 7 adds 0.0 while a right -5 adds -5.0 and lowers the left value.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            int i  = 0;

            while (lftPos < maxUnroll) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos)               + ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i))));
                UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8)       + ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1))));
                UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16)     + ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2))));
                UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24)     + ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3))));
                lftPos += 32;
                i += 4;
            }

            while(lftPos < maxPos) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i))));
                lftPos += 8;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts each widened right int from the matching left double; a left 10.0 minus a right 3
     * leaves 7.0. The pair validation and loop bounds are the same as in plus.
     */
    @Override
    public void minus(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            int i  = 0;

            while (lftPos < maxUnroll) {
                UNSAFE.putDouble(lftPos,        UNSAFE.getDouble(lftPos)        - ((double) rghtBlock.readInt(rghtBlockAddr + i)));
                UNSAFE.putDouble(lftPos + 8,    UNSAFE.getDouble(lftPos + 8)    - ((double) rghtBlock.readInt(rghtBlockAddr + i + 1)));
                UNSAFE.putDouble(lftPos + 16,   UNSAFE.getDouble(lftPos + 16)   - ((double) rghtBlock.readInt(rghtBlockAddr + i + 2)));
                UNSAFE.putDouble(lftPos + 24,   UNSAFE.getDouble(lftPos + 24)   - ((double) rghtBlock.readInt(rghtBlockAddr + i + 3)));
                lftPos += 32;
                i += 4;
            }

            while(lftPos < maxPos) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - ((double) rghtBlock.readInt(rghtBlockAddr + i)));
                lftPos += 8;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only positive right entries: Math.max turns a right -5 into 0, leaving the left
     * value unchanged, while a right 4 lowers it by 4.0.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            int i  = 0;

            while (lftPos < maxUnroll) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos)               - ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i))));
                UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8)       - ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 1))));
                UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16)     - ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 2))));
                UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24)     - ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i + 3))));
                lftPos += 32;
                i += 4;
            }

            while(lftPos < maxPos) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - ((double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i))));
                lftPos += 8;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only negative right entries, which raises the left side: with a right -5, Math.min
     * keeps -5 and the left value grows by 5.0, while any right value of 0 or more subtracts 0.0.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            int i  = 0;

            while (lftPos < maxUnroll) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos)               - ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i))));
                UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8)       - ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 1))));
                UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16)     - ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 2))));
                UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24)     - ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i + 3))));
                lftPos += 32;
                i += 4;
            }

            while(lftPos < maxPos) {
                UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - ((double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i))));
                lftPos += 8;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites the first right-size left doubles with the right ints, ignoring their previous
     * contents; no UNSAFE.getDouble is needed because nothing is combined.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);
            int i  = 0;

            while (lftPos < maxUnroll) {
                // readInt returns an int that is widened to double by the putDouble call; a right
                // 42 is stored as 42.0, and every int value survives this conversion exactly.
                UNSAFE.putDouble(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
                UNSAFE.putDouble(lftPos + 8, rghtBlock.readInt(rghtBlockAddr + i + 1));
                UNSAFE.putDouble(lftPos + 16, rghtBlock.readInt(rghtBlockAddr + i + 2));
                UNSAFE.putDouble(lftPos + 24, rghtBlock.readInt(rghtBlockAddr + i + 3));
                lftPos += 32;
                i += 4;
            }

            while(lftPos < maxPos) {
                UNSAFE.putDouble(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
                lftPos += 8;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * Integer, long and float operators are not supported for this pairing; only applyAsDouble
     * accepts an operator, so callers must express the combination in double arithmetic.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());

    }

    /**
     * Applies operator to each pair, storing operator(left, right) back into the left slot. Unlike
     * the other operations it does not spin when a first read of a block/position pair fails
     * validateBlock; it hands the whole job to slowApplyAsDouble instead.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // The return sits inside the try, so this method's own fence is still released by
                // the finally clause once slowApplyAsDouble, which takes a fence of its own, has
                // completed.
                slowApplyAsDouble(left, right, operator);
                return;
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                // Nothing has been written yet at this point either, so restarting from scratch in
                // slowApplyAsDouble repeats no element.
                slowApplyAsDouble(left, right, operator);
                return;
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            int i  = 0;

            // Each call gets the element index i + k and the byte address lftPos + 8k, keeping the
            // same pairing as the inline loops of plus.
            while (lftPos < maxUnroll) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
                applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
                applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 16);
                applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 24);
                lftPos += 32;
                i += 4;
            }

            // doRemains runs the single-step tail; the check only skips the call when the unrolled
            // loop already reached maxPos.
            if (maxPos != maxUnroll) {
                doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
            }

        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Fallback for applyAsDouble: starts over with a fresh fence, fresh checkIndex call and fresh
     * reads, then re-reads through the volatile getters until validateBlock accepts each pair, as
     * plus does. The traversal after that matches the fast path.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
            IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }

            DirectDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }

            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            long lftPos = getPos(lftBlock, lftPosition, 3/*double*/);
            long maxPos = getMaxPos(lftPos, rghtLen, 3/*double*/);
            long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3/*double*/, 32/* 8 * 4 */);

            int i  = 0;

            while (lftPos < maxUnroll) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
                applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
                applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 16);
                applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 24);
                lftPos += 32;
                i += 4;
            }

            if (maxPos != maxUnroll) {
                doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
            }

        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Combines one element: reads the left double at lftPos, widens right element rghtBlockAddr +
     * i, and stores operator.applyAsDouble(left, right) at lftPos. Argument order matters for
     * operators that are not commutative: with subtraction, left 10.0 and right 3 give 7.0, not
     * -7.0.
     */
    public static void applyOperation(int i, DoubleBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
        UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), ((double)  rghtBlock.readInt(rghtBlockAddr + i))));
    }

    /**
     * Tail loop for the operator paths: advances lftPos by 8 bytes and i by 1 until maxPos, so
     * starting 64 bytes past the start with maxPos 80 bytes past it and i at 8, it handles
     * elements 8 and 9.
     */
    public static void doRemains(int i, DoubleBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, long lftPos, long maxPos) {
        while(lftPos < maxPos) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
            lftPos += 8;
            i += 1;
        }
    }
}
