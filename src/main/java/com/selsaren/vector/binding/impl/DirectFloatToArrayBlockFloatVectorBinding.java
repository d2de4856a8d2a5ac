/*
 * Performs element-wise, in-place float arithmetic, copying, comparison and operator application
 * in which the left vector is an array-backed block vector and the right vector's elements are
 * read from raw memory addresses through UNSAFE; results are written back into the left vector.
 * Each working method acquires a fence, casts both arguments to block vectors, checks the left
 * range against the right length, and snapshots the block and position of each side, re-reading
 * until validateBlock accepts the pair. It then turns the snapshots into a right byte address and
 * a left element offset and walks both in step. The right address advances by Float.BYTES per
 * element while the left index advances by one, and most loops run four elements per pass followed
 * by a tail loop. The fence is released in a finally block, so early returns and exceptions still
 * release it.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Holds no fields of its own; every method works only on its arguments plus the UNSAFE handle and
 * the fence, position and bound helpers inherited from AVectorBinding, so concurrent calls share
 * nothing here beyond what those helpers share.
 */
public class DirectFloatToArrayBlockFloatVectorBinding extends AVectorBinding {
    /**
     * Adds right[k] into left[k] for every k from 0 to right.size() - 1. Left elements past
     * right's length are left untouched, and an empty right vector makes both loops skip.
     */
    @Override
    public void plus(
            final IVector left,
            final IVector right) {
        // The fence is held for the whole operation and released in the finally block; a null
        // fence means there is nothing to release.
        final Object fence = acquireFence();
        try {
            // Generic arguments are erased at runtime, so a vector that is not an IBlockVector
            // fails here, but a block of the wrong type only throws ClassCastException later,
            // where getBlock's result is assigned to a typed local.
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            // Right's length alone drives both loops, so the left vector only needs room for that
            // many elements, which checkIndex verifies before any memory is read or written.
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            // A cheap plain read of block and position is tried first; the volatile re-reads below
            // run only when this pair fails validation.
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                // Spins with no pause and no limit, re-reading block and position together until
                // validateBlock accepts a pair, so the thread stays here for as long as validation
                // keeps failing.
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            // Left gets the same snapshot-and-retry treatment as right, independently; the two
            // sides are validated one after the other, not as a pair.
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            // rghtPos is an absolute byte address passed straight to UNSAFE.getFloat, while the
            // left side below is addressed by element index. The shift of 2 matches 4-byte floats,
            // as equals shows by computing its end as rghtLen << 2.
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            // lftBlockAddr is an element offset inside the left block's array; i is added to it
            // directly, never scaled by Float.BYTES.
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            // Each unrolled pass consumes 16 bytes, four floats, matching the Float.BYTES * 4 step
            // below, so this bound must land on a 16-byte step from the starting rghtPos for the
            // loop to stop exactly there.
            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                16);
            // i is the element counter shared by both loops, so the tail loop resumes on the left
            // exactly where the unrolled loop stopped.
            int i = 0;
            // Example with rghtLen 10 and a start address A: if maxUnroll is A + 32 and maxPos is
            // A + 40, this loop runs twice for i 0 to 7 and the tail loop handles i 8 and 9.
            while (rghtPos < maxUnroll) {
                lftBlock.writeFloat(lftBlockAddr + i,
                        lftBlock.readFloat(lftBlockAddr + i) + UNSAFE.getFloat(rghtPos));
                lftBlock.writeFloat(lftBlockAddr + i + 1,
                		lftBlock.readFloat(lftBlockAddr + i + 1) + UNSAFE.getFloat(rghtPos + 4));
                lftBlock.writeFloat(lftBlockAddr + i + 2,
                		lftBlock.readFloat(lftBlockAddr + i + 2) + UNSAFE.getFloat(rghtPos + 8));
                lftBlock.writeFloat(lftBlockAddr + i + 3,
                		lftBlock.readFloat(lftBlockAddr + i + 3) + UNSAFE.getFloat(rghtPos + 12));

                rghtPos += Float.BYTES * 4;
                i += 4;
            }
            // Covers the leftover elements that do not fill a whole four-element pass, one float
            // per iteration.
            while (rghtPos < maxPos) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) + UNSAFE.getFloat(rghtPos));
                rghtPos += Float.BYTES;
                i += 1;
            }
        } finally {
            // Runs on normal exit and on any exception from the casts, the range check or the
            // memory accesses.
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the non-negative part of each right element: Math.max promotes the int 0 to 0.0f.
     * Example: left 1.5 with right -3 stays 1.5, with right 2.5 becomes 4.0. A NaN on the right
     * still reaches left, since Math.max returns NaN when either argument is NaN.
     */
    @Override
    public void plusPositiveValues(
            final IVector left,
            final IVector right) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // The same clamp appears in all four unrolled statements and in the tail loop;
                // they must stay identical or elements would be treated differently depending on
                // their position.
                lftBlock.writeFloat(lftBlockAddr + i,
                        lftBlock.readFloat(lftBlockAddr + i) +  Math.max(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeFloat(lftBlockAddr + i + 1,
                		lftBlock.readFloat(lftBlockAddr + i + 1) +  Math.max(0, UNSAFE.getFloat(rghtPos + 4)));
                lftBlock.writeFloat(lftBlockAddr + i + 2,
                		lftBlock.readFloat(lftBlockAddr + i + 2) +  Math.max(0, UNSAFE.getFloat(rghtPos + 8)));
                lftBlock.writeFloat(lftBlockAddr + i + 3,
                		lftBlock.readFloat(lftBlockAddr + i + 3) +  Math.max(0, UNSAFE.getFloat(rghtPos + 12)));

                rghtPos += Float.BYTES * 4;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) + Math.max(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += Float.BYTES;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the non-positive part of each right element via Math.min(0, x). Example: left 5
     * with right -2 becomes 3, with right 4 stays 5.
     */
    @Override
    public void plusNegativeValues(
            final IVector left,
            final IVector right) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Math.min(0, x) for x = 0.0f or -0.0f adds a zero, leaving the left value
                // numerically unchanged.
                lftBlock.writeFloat(lftBlockAddr + i,
                        lftBlock.readFloat(lftBlockAddr + i) + Math.min(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeFloat(lftBlockAddr + i + 1,
                		lftBlock.readFloat(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getFloat(rghtPos + 4)));
                lftBlock.writeFloat(lftBlockAddr + i + 2,
                		lftBlock.readFloat(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getFloat(rghtPos + 8)));
                lftBlock.writeFloat(lftBlockAddr + i + 3,
                		lftBlock.readFloat(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getFloat(rghtPos + 12)));

                rghtPos += Float.BYTES * 4;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) + Math.min(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += Float.BYTES;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts right[k] from left[k] in place for k below right.size(); left is the minuend and
     * right the subtrahend, so the argument order matters. Example: left 7, right 2 gives 5.
     */
    @Override
    public void minus(
            final IVector left,
            final IVector right) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                16);
            int i = 0;
            // Left is read, combined and written back element by element; there is no buffering,
            // so an exception partway leaves earlier elements already updated.
            while (rghtPos < maxUnroll) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) - UNSAFE.getFloat(rghtPos));
                lftBlock.writeFloat(lftBlockAddr + i + 1,
                		lftBlock.readFloat(lftBlockAddr + i + 1) - UNSAFE.getFloat(rghtPos + 4));
                lftBlock.writeFloat(lftBlockAddr + i + 2,
                		lftBlock.readFloat(lftBlockAddr + i + 2) - UNSAFE.getFloat(rghtPos + 8));
                lftBlock.writeFloat(lftBlockAddr + i + 3,
                		lftBlock.readFloat(lftBlockAddr + i + 3) - UNSAFE.getFloat(rghtPos + 12));

                rghtPos += Float.BYTES * 4;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) - UNSAFE.getFloat(rghtPos));
                rghtPos += Float.BYTES;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only positive right values. Example: left 10 with right 4 becomes 6, with right -4
     * stays 10.
     */
    @Override
    public void minusPositiveValues(
            final IVector left,
            final IVector right) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                16);
          int i = 0;
            while (rghtPos < maxUnroll) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) - Math.max(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeFloat(lftBlockAddr + i + 1,
                		lftBlock.readFloat(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getFloat(rghtPos + 4)));
                lftBlock.writeFloat(lftBlockAddr + i + 2,
                		lftBlock.readFloat(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getFloat(rghtPos + 8)));
                lftBlock.writeFloat(lftBlockAddr + i + 3,
                		lftBlock.readFloat(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getFloat(rghtPos + 12)));

                rghtPos += Float.BYTES * 4;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) - Math.max(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += Float.BYTES;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts Math.min(0, x), which raises left by the magnitude of negative right values and
     * ignores positive ones. Example: left 1 with right -3 becomes 4, with right 3 stays 1.
     */
    @Override
    public void minusNegativeValues(
            final IVector left,
            final IVector right) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Subtracting a non-positive value here never lowers the left element, apart from
                // NaN, which propagates.
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) - Math.min(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeFloat(lftBlockAddr + i + 1,
                		lftBlock.readFloat(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getFloat(rghtPos + 4)));
                lftBlock.writeFloat(lftBlockAddr + i + 2,
                		lftBlock.readFloat(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getFloat(rghtPos + 8)));
                lftBlock.writeFloat(lftBlockAddr + i + 3,
                		lftBlock.readFloat(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getFloat(rghtPos + 12)));

                rghtPos += Float.BYTES * 4;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeFloat(lftBlockAddr + i,
                		lftBlock.readFloat(lftBlockAddr + i) - Math.min(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += Float.BYTES;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites left's first right.size() elements with right's raw floats without reading the
     * old left values; later left elements keep their contents.
     */
    @Override
    public void copyFrom(
            final IVector left,
            final IVector right) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Values are copied as read through UNSAFE.getFloat and written with writeFloat,
                // with no arithmetic in between.
                lftBlock.writeFloat(lftBlockAddr + i,
                        UNSAFE.getFloat(rghtPos));
                lftBlock.writeFloat(lftBlockAddr + i + 1,
                        UNSAFE.getFloat(rghtPos + 4));
                lftBlock.writeFloat(lftBlockAddr + i + 2,
                        UNSAFE.getFloat(rghtPos + 8));
                lftBlock.writeFloat(lftBlockAddr + i + 3,
                        UNSAFE.getFloat(rghtPos + 12));

                rghtPos += Float.BYTES * 4;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftBlock.writeFloat(lftBlockAddr + i,
                        UNSAFE.getFloat(rghtPos));
                rghtPos += Float.BYTES;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Compares right and left element by element and reports true only when sizes match and every
     * pair has the same float bits.
     */
    @Override
    public boolean equals(
            final IVector left,
            final IVector right) {
        final Object fence = acquireFence();
        try {
            // The size test comes before the casts, so vectors of different length return false
            // without the casts, the range check or any memory read.
            if (right.size() != left.size()) {
                return false;
            }
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
            {
                while (true)
                {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                    if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    	break;
                    }
                }
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition))
            {
                while (true)
                {
                	lftBlock = lft.getBlockVolatile();
                	lftPosition = lft.getPositionVolatile();
                    if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    	break;
                    }
                }
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            // The end is computed inline rather than through getMaxPos: three elements give an end
            // 12 bytes past the start. There is no unrolled loop, so the scan can stop at the
            // first mismatch.
            final long maxUnroll = rghtPos + ((long) rghtLen << 2);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Float.floatToIntBits makes every NaN equal to every other NaN and makes 0.0f
                // differ from -0.0f, unlike the == operator on floats.
                if (Float.floatToIntBits(UNSAFE.getFloat(rghtPos)) != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
                    // Returning from inside the try still runs the finally block, so the fence is
                    // released on this early exit too.
                    return false;
                }
                rghtPos += Float.BYTES;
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
     * Integer, long and double operators are rejected for this float pairing; each of these three
     * methods throws UnsupportedOperationException before acquiring a fence.
     */
    @Override
    public void applyAsInt(
            IVector left,
            IVector right,
            IntBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong (
            IVector left,
            IVector right,
            LongBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsDouble (
            IVector left,
            IVector right,
            DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Writes operator(left[k], right[k]) into left[k]. Unlike the arithmetic methods it does not
     * spin: if either first snapshot fails validation it hands the whole call to slowApplyAsFloat
     * and returns.
     */
    @Override
    public void applyAsFloat (
            IVector left,
            IVector right,
            FloatBinaryOperator operator) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // The slow path starts over with its own casts, range check and fence acquisition
                // while this method's fence is still held; this method's finally releases the
                // outer fence after the slow path returns.
                slowApplyAsFloat(
                        left,
                        right,
                        operator);
                return;
            }
            ArrayFloatVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            // Reaching here means right was valid but left was not; the right snapshot is
            // discarded and the slow path re-reads both sides.
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                slowApplyAsFloat(
                        left,
                        right,
                        operator);
                return;
            }
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                    16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // The operator is invoked in ascending element order, i then i + 1, i + 2 and i +
                // 3, so an operator with side effects sees elements in sequence.
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                applyOperation(i + 1, operator, rghtPos + 4, lftBlock, lftBlockAddr);
                applyOperation(i + 2, operator, rghtPos + 8, lftBlock, lftBlockAddr);
                applyOperation(i + 3, operator, rghtPos + 12, lftBlock, lftBlockAddr);

                rghtPos += Float.BYTES * 4;
                i += 4;

            }
            // When no elements remain the call is skipped; doRemains would do nothing anyway,
            // since its loop starts with rghtPos already at maxPos.
            if(maxPos != maxUnroll) {
                doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Fallback for applyAsFloat with the same loop body, but it waits for valid snapshots by
     * spinning on volatile re-reads of block and position instead of giving up.
     */
    protected void slowApplyAsFloat(
            IVector left,
            IVector right,
            FloatBinaryOperator operator) {
        final Object fence = acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            @SuppressWarnings("unchecked")
            IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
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
            ArrayFloatVector lftBlock = lft.getBlock();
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
            long rghtPos = AVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

            final long maxUnroll = getMaxUnroll(
                    rghtPos,
                    rghtLen,
                    2,
                    16);
            // Left index and right address advance together here exactly as in applyAsFloat, so
            // both paths write the same elements.
            int i = 0;
            while (rghtPos < maxUnroll) {
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                applyOperation(i + 1, operator, rghtPos + 4, lftBlock, lftBlockAddr);
                applyOperation(i + 2, operator, rghtPos + 8, lftBlock, lftBlockAddr);
                applyOperation(i + 3, operator, rghtPos + 12, lftBlock, lftBlockAddr);

                rghtPos += Float.BYTES * 4;
                i += 4;

            }

            if(maxPos != maxUnroll) {
                doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Calls the operator with the left element as first argument and the right element as second,
     * then stores the result in left. Example: with (a, b) -> a - b, left 5 and right 2 give 3;
     * swapping the arguments would give -3.
     */
    public static void applyOperation(
            int i,
            FloatBinaryOperator operator,
            long rghtPos,
            ArrayFloatVector lftBlock,
            int lftBlockAddr) {
        lftBlock.writeFloat(
                lftBlockAddr + i,
                operator.applyAsFloat(
                        lftBlock.readFloat(lftBlockAddr + i),
                        UNSAFE.getFloat(rghtPos)));
    }

    /**
     * Handles the tail after the unrolled loop, one element per step. i and rghtPos are local
     * copies, so the caller's values do not change. Example: starting 32 bytes past the start with
     * maxPos 40 bytes past, it processes i and i + 1 and stops.
     */
    public static void doRemains(
            int i,
            FloatBinaryOperator operator,
            long rghtPos,
            ArrayFloatVector lftBlock,
            int lftBlockAddr,
            long maxPos) {
        // The loop ends on the byte address alone; i only follows along as the matching left
        // index.
        while (rghtPos < maxPos) {
            applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
            rghtPos += Float.BYTES;
            i++;
        }
    }
}
