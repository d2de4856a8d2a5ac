/*
 * Combines a vector of floats read straight from native memory (right) into a vector of doubles
 * held in a buffer-backed block (left), element by element, writing each result back into left in
 * place. Every operation follows the same path: take a fence from the base class, cast both
 * arguments to block vectors, check left against right's length, obtain for each side a
 * block/position pair that passes ABlockVector.validateBlock, then walk right's memory four floats
 * per pass followed by a single-float tail. Right is read with UNSAFE.getFloat at a byte address
 * advanced by 4 per element, while left is addressed by element index from lftBlockAddr. The fence
 * is released in a finally block whenever acquireFence returned non-null.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Right must be an IBlockVector of DirectFloatVectorBlock and left one of BufferDoubleVectorBlock;
 * another vector type fails with ClassCastException at the cast, or when getBlock's result is
 * stored in the typed local.
 */
public class DirectFloatToBufferDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds each float of right, widened to double, to the matching element of left; for example,
     * left 1.5 and right 0.25f leave 1.75 in left.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // acquireFence may return null, which is why the finally block checks before releasing;
        // the fence is held across all the reads and writes below.
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            // rghtLen is read once into a final local, so every bound computed below comes from
            // this single reading of right's size.
            final int rghtLen = rght.size();
            // Left is checked against right's length before any block is read, so if checkIndex
            // throws, no element of left has been written yet.
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // The first read uses the plain getters; only if validateBlock rejects that pair does
            // the loop switch to the volatile getters, re-reading block and position together
            // until a pair passes. They are re-read as a pair because the position is validated
            // against that particular block; there is no retry limit, so the call waits for as
            // long as the pair stays invalid.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            // Left gets the same plain-then-volatile treatment after right, so each side's pair is
            // validated on its own.
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            // rghtPos becomes an absolute byte address for UNSAFE.getFloat, while lftBlockAddr is
            // an element index within lftBlock, which is why the loops advance rghtPos in bytes
            // and i in elements.
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            // maxPos ends the whole walk and maxUnroll ends the four-at-a-time part; both are byte
            // addresses on right's side. For instance, with maxUnroll 32 bytes and maxPos 40 bytes
            // past the start, the first loop runs twice for elements 0 to 7 and the tail loop runs
            // twice for elements 8 and 9.
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            // Each pass reads four consecutive floats at byte offsets 0, 4, 8 and 12 and updates
            // left elements i to i+3, so it needs at least 16 bytes left before maxPos whenever
            // rghtPos is below maxUnroll.
            while (rghtPos < maxUnroll) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getFloat(rghtPos));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + UNSAFE.getFloat(rghtPos + 4L));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + UNSAFE.getFloat(rghtPos + 8L));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + UNSAFE.getFloat(rghtPos + 12L));
                rghtPos += 16L;
                i += 4;
            }
            // The tail takes the remaining floats one at a time; when maxUnroll already equals
            // maxPos it does nothing.
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getFloat(rghtPos));
                rghtPos += 4L;
                ++i;
            }

        } finally {
            // The release sits in finally, so an exception from checkIndex, a cast or a block
            // access still returns the fence.
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }

    /**
     * Adds only the positive part of each right value: Math.max(0.0f, x) turns negatives into 0,
     * so right {3.0f, -2.0f} adds 3.0 and 0.0 to left. A NaN in right still passes through,
     * because Math.max returns NaN when either argument is NaN.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            while (rghtPos < maxUnroll) {
                // The clamp is applied in float before the value is widened, so the amount added
                // is either exactly 0 or the original float.
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + Math.max(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + Math.max(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + Math.max(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                ++i;
            }

        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }

    /**
     * Uses Math.min(0.0f, x) instead, so only negative right values change left: right {3.0f,
     * -2.0f} lowers left by 0.0 and 2.0.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            while (rghtPos < maxUnroll) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + Math.min(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + Math.min(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + Math.min(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                ++i;
            }

        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }

    /**
     * Subtracts each right float, widened to double, from the matching left element; left 1.0
     * minus right 0.25f leaves 0.75.
     */
    @Override
    public void minus(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            while (rghtPos < maxUnroll) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getFloat(rghtPos));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - UNSAFE.getFloat(rghtPos + 4L));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - UNSAFE.getFloat(rghtPos + 8L));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - UNSAFE.getFloat(rghtPos + 12L));
                rghtPos += 16L;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getFloat(rghtPos));
                rghtPos += 4L;
                ++i;
            }

        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }

    /**
     * Subtracts only positive right values, since negatives are clamped to 0 first: right -2.0f
     * leaves left unchanged and right 3.0f lowers it by 3.0.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            while (rghtPos < maxUnroll) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - Math.max(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - Math.max(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - Math.max(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                ++i;
            }

        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }

    /**
     * Subtracts Math.min(0.0f, x), so only negative right values have an effect and they raise
     * left: right -2.0f adds 2.0 and right 3.0f changes nothing.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            while (rghtPos < maxUnroll) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - Math.min(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - Math.min(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - Math.min(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                ++i;
            }

        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites left elements with right's floats widened to double; unlike the arithmetic
     * methods, the old left values are never read.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Widening float to double is exact, so each finite value and each infinity keeps
                // its value, and NaN stays NaN.
                lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getFloat(rghtPos));
                lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getFloat(rghtPos + 4L));
                lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getFloat(rghtPos + 8L));
                lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getFloat(rghtPos + 12L));
                // Same 16-byte and 4-byte steps as the other methods, written as int literals that
                // widen to long.
                rghtPos += 16;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getFloat(rghtPos));
                rghtPos += 4;
                ++i;
            }
        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }

    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * Int and long operators are not offered for this pairing and throw
     * UnsupportedOperationException naming the runtime class; applyAsDouble is the supported form.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Applies operator to each pair (left element, right float as double) and stores the result in
     * left. Unlike the arithmetic methods it does not spin on the plain reads: if either side's
     * first pair fails validation, it hands the whole call to slowApplyAsDouble, which starts
     * over.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // The fence taken by this call stays held while slowApplyAsDouble runs with its
                // own, and the finally block releases it after this return.
                slowApplyAsDouble(left, right, operator);
                return;
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                // Right's pair had already passed, but the slow path re-reads both sides from the
                // start, so right is fetched again there.
                slowApplyAsDouble(left, right, operator);
                return;
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            while (rghtPos < maxUnroll) {
                // The four calls use right addresses 4 bytes apart and consecutive left indices;
                // applyOperation receives i and rghtPos by value, so only this loop advances them.
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
                applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
                applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
                rghtPos += 16L;
                i += 4;
            }
            // doRemains is skipped when there is no tail; calling it anyway would return at once,
            // because after the loop rghtPos is already at or past maxUnroll, which then equals
            // maxPos.
            if (maxPos != maxUnroll) {
                doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
            }

        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }

    /**
     * Float operators are likewise rejected; applyAsDouble covers this case, with its operator
     * seeing right's floats widened to double.
     */
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Fallback for applyAsDouble that, like the arithmetic methods, re-reads each side's block and
     * position through the volatile getters until validateBlock passes, then runs the same
     * unrolled loop and tail. It repeats the casts and checkIndex, so it works the same when
     * called directly, and being protected it can be overridden by a subclass.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;
            while (rghtPos < maxUnroll) {
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
                applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
                applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
                rghtPos += 16L;
                i += 4;
            }
            if (maxPos != maxUnroll) {
                doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
            }

        } finally {
            if (null != fence) {
                releaseFence(fence);
            }
        }

    }


    /**
     * Reads left element lftBlockAddr+i, passes it as the first operand and the float at absolute
     * address rghtPos as the second, and writes the result back to the same element. For operator
     * (a, b) -> a * b, left 2.0 and right 0.5f store 1.0. It takes no fence itself; the callers
     * here invoke it inside their fenced section.
     */
    public static void applyOperation(int i, DoubleBinaryOperator operator, long rghtPos, BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
        lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getFloat(rghtPos)));
    }


    /**
     * Finishes the single-element tail after the unrolled loop; i and rghtPos are copies, so
     * advancing them here leaves the caller's values unchanged. Each step applies the operator
     * once, then moves one float (4 bytes) on right and one index on left until rghtPos reaches
     * maxPos; for example, a rghtPos 8 bytes short of maxPos applies the operator twice, to
     * elements i and i+1.
     */
    public static void doRemains(
        int                  i,
        DoubleBinaryOperator operator,
        long                 rghtPos,
        BufferDoubleVectorBlock  lftBlock,
        int                  lftBlockAddr,
        long                 maxPos) {
        while (rghtPos < maxPos) {
            applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
            rghtPos += 4;
            ++i;
        }
    }
}
