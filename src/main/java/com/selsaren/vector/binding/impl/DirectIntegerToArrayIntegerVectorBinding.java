/*
 * Applies element-wise integer operations in which the left operand is an ArrayIntegerVector
 * backed by an int array and the right operand is a block vector whose ints are read through
 * UNSAFE at raw addresses. Each operation takes a fence and casts both vectors. It checks the left
 * against the right's length, obtains a block and position pair that passes
 * ABlockVector.validateBlock, and turns it into a start address. It then walks the right in 4-byte
 * steps while indexing the left from 0, and releases the fence in finally. The arithmetic and copy
 * methods change the left array in place, while equals only reads. Of the apply methods only the
 * int operator form works, and applyAsInt hands off to slowApplyAsInt when the first block read
 * does not validate.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own. Every method casts left to ArrayIntegerVector and right to
 * IBlockVector of DirectIntegerVectorBlock inside its try block, so a ClassCastException from
 * wrong vector types still passes through the finally that releases the fence.
 */
public class DirectIntegerToArrayIntegerVectorBinding extends AVectorBinding {

    @Override
    public void plus(IVector left, IVector right) {
        // The fence may be null, which is why the finally block releases it only when non-null. It
        // is released on every exit, including an exception from the casts, the index check or an
        // array write.
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            int rghtLen = rght.size();
            // Called with the right's length before the block is read or any element is written,
            // so whatever this check enforces happens while the left array is still unchanged.
            // Only the first rghtLen left elements are touched, and later ones keep their values.
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // The plain reads are tried first. Only when that pair fails validation does the loop
            // re-read block and position with the volatile getters, repeating with no pause or
            // limit until a pair validates.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            // The 2 is the element shift used throughout: each int is 1 << 2 = 4 bytes, matching
            // the 4-byte steps below. rghtPos is the raw address of the right's first int.
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            // Writes go into the array this returns, always starting at index 0.
            int[] lftArray = lft.getUnderlying();
            // Operation
            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            // The unrolled loop handles four ints (16 bytes) per pass. For 10 ints at address A,
            // it runs two passes up to A + 32, and the tail loop covers the last two up to A + 40.
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Java int addition wraps on overflow: a left value of Integer.MAX_VALUE plus 1
                // becomes Integer.MIN_VALUE without any exception.
                lftArray[i    ] += UNSAFE.getInt(rghtPos    );
                lftArray[i + 1] += UNSAFE.getInt(rghtPos + 4);
                lftArray[i + 2] += UNSAFE.getInt(rghtPos + 8);
                lftArray[i + 3] += UNSAFE.getInt(rghtPos + 12);
                rghtPos += 16;
                i += 4;
            }
            // The tail loop continues from wherever the unrolled loop stopped, one int per pass.
            // rghtPos and i advance together, so the right address always stays 4 * i bytes past
            // the start.
            while (rghtPos < maxPos) {
                lftArray[i] += UNSAFE.getInt(rghtPos);
                rghtPos += 4;
                i++;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int[] lftArray = lft.getUnderlying();
            // Operation
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Math.max(0, v) drops negative right values: left 5 with right -3 stays 5, and
                // with right 4 becomes 9.
                lftArray[i    ] += Math.max(0, UNSAFE.getInt(rghtPos    ));
                lftArray[i + 1] += Math.max(0, UNSAFE.getInt(rghtPos + 4));
                lftArray[i + 2] += Math.max(0, UNSAFE.getInt(rghtPos + 8));
                lftArray[i + 3] += Math.max(0, UNSAFE.getInt(rghtPos + 12));
                rghtPos += 16;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftArray[i] += Math.max(0, UNSAFE.getInt(rghtPos));
                rghtPos += 4;
                i++;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int[] lftArray = lft.getUnderlying();
            // Operation
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Math.min(0, v) keeps only negative right values: left 5 with right -3 becomes 2,
                // and with right 4 stays 5.
                lftArray[i    ] += Math.min(0, UNSAFE.getInt(rghtPos    ));
                lftArray[i + 1] += Math.min(0, UNSAFE.getInt(rghtPos + 4));
                lftArray[i + 2] += Math.min(0, UNSAFE.getInt(rghtPos + 8));
                lftArray[i + 3] += Math.min(0, UNSAFE.getInt(rghtPos + 12));
                rghtPos += 16;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftArray[i] += Math.min(0, UNSAFE.getInt(rghtPos));
                rghtPos += 4;
                i++;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int[] lftArray = lft.getUnderlying();
            // Operation
            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Subtraction also wraps: Integer.MIN_VALUE minus 1 gives Integer.MAX_VALUE.
                lftArray[i    ] -= UNSAFE.getInt(rghtPos    );
                lftArray[i + 1] -= UNSAFE.getInt(rghtPos + 4);
                lftArray[i + 2] -= UNSAFE.getInt(rghtPos + 8);
                lftArray[i + 3] -= UNSAFE.getInt(rghtPos + 12);
                rghtPos += 16;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftArray[i] -= UNSAFE.getInt(rghtPos);
                rghtPos += 4;
                i++;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int[] lftArray = lft.getUnderlying();
            // Operation
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Only positive right values are subtracted: left 5 with right 4 becomes 1, and
                // with right -3 stays 5.
                lftArray[i    ] -= Math.max(0, UNSAFE.getInt(rghtPos    ));
                lftArray[i + 1] -= Math.max(0, UNSAFE.getInt(rghtPos + 4));
                lftArray[i + 2] -= Math.max(0, UNSAFE.getInt(rghtPos + 8));
                lftArray[i + 3] -= Math.max(0, UNSAFE.getInt(rghtPos + 12));
                rghtPos += 16;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftArray[i] -= Math.max(0, UNSAFE.getInt(rghtPos));
                rghtPos += 4;
                i++;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {
        Object fence = acquireFence();
        try {
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            final ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            final int[] lftArray = lft.getUnderlying();
            // Operation
            final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Subtracting min(0, v) removes only negative right values, which raises the left:
                // left 5 with right -3 becomes 8, and with right 4 stays 5.
                lftArray[i    ] -= Math.min(0, UNSAFE.getInt(rghtPos    ));
                lftArray[i + 1] -= Math.min(0, UNSAFE.getInt(rghtPos + 4));
                lftArray[i + 2] -= Math.min(0, UNSAFE.getInt(rghtPos + 8));
                lftArray[i + 3] -= Math.min(0, UNSAFE.getInt(rghtPos + 12));
                rghtPos += 16;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftArray[i] -= Math.min(0, UNSAFE.getInt(rghtPos));
                rghtPos += 4;
                i++;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int[] lftArray = lft.getUnderlying();
            // Operation
            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Plain assignment overwrites the first rghtLen left elements with the right's
                // ints. The left's previous values at those indexes are never read.
                lftArray[i    ] = UNSAFE.getInt(rghtPos    );
                lftArray[i + 1] = UNSAFE.getInt(rghtPos + 4);
                lftArray[i + 2] = UNSAFE.getInt(rghtPos + 8);
                lftArray[i + 3] = UNSAFE.getInt(rghtPos + 12);
                rghtPos += 16;
                i += 4;
            }
            while (rghtPos < maxPos) {
                lftArray[i] = UNSAFE.getInt(rghtPos);
                rghtPos += 4;
                i++;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Only reads both vectors and never writes to the left array.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            // Size check
            if (right.size() != left.size()) return false;
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int[] lftArray = lft.getUnderlying();
            // Operation
            long maxUnroll = rghtPos + ((long) rghtLen << 2);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Returns at the first differing element without reading the rest. There is no
                // unrolling here, so each pass checks exactly one int.
                if (UNSAFE.getInt(rghtPos) != lftArray[i]) {
                    return false;
                }
                rghtPos += 4;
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
     * Applies operator element by element and writes each result back into the left array.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // Unlike the other methods, no spin happens here. A failed first validation hands the
            // whole operation to slowApplyAsInt and returns, so the left keeps the values computed
            // there.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // slowApplyAsInt acquires its own fence while this one is still held. This
                // method's fence is released by its finally once the call returns.
                slowApplyAsInt(left, right, operator);
                return;
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int[] lftArray = lft.getUnderlying();
            // Operation
            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                // Each call passes the left index and the matching right address, offset by 4
                // bytes per element, so index i + k always pairs with rghtPos + 4k.
                applyOperation(i, operator, rghtPos, lftArray);
                applyOperation(i + 1, operator, rghtPos + 4, lftArray);
                applyOperation(i + 2, operator, rghtPos + 8, lftArray);
                applyOperation(i + 3, operator, rghtPos + 12, lftArray);
                rghtPos += 16;
                i += 4;
            }
            // When maxPos equals maxUnroll the unrolled loop has already covered every element, so
            // doRemains is skipped. Otherwise doRemains finishes the tail from the current i and
            // rghtPos.
            if (maxPos != maxUnroll) {
                doRemains(i, operator, rghtPos, lftArray, maxPos);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        // Only int operators are supported for this pairing. The long, double and float variants
        // all throw UnsupportedOperationException naming this binding's class.
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + this.getClass().getName());
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + this.getClass().getName());
    }

    /**
     * Fallback to a generic implementation for operation against a vector for which the content can change in concurrency.
     */
    protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
            ArrayIntegerVector lft = (ArrayIntegerVector) left;
            // Initialization
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // Same validation as the fast path, but on failure this method waits, re-reading block
            // and position with the volatile getters until they validate, before applying the
            // operator.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int[] lftArray = lft.getUnderlying();
            // Operation
            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            while (rghtPos < maxUnroll) {
                applyOperation(i, operator, rghtPos, lftArray);
                applyOperation(i + 1, operator, rghtPos + 4, lftArray);
                applyOperation(i + 2, operator, rghtPos + 8, lftArray);
                applyOperation(i + 3, operator, rghtPos + 12, lftArray);
                rghtPos += 16;
                i += 4;
            }
            if (maxPos != maxUnroll) {
                doRemains(i, operator, rghtPos, lftArray, maxPos);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * The left value is the operator's first argument and the right int at rghtPos is the second.
     * The result replaces the left value, so with (a, b) -> a * b, left 3 and right 4 give 12.
     */
    public static void applyOperation(int i, IntBinaryOperator operator, long rghtPos, int[] lftArray) {
        lftArray[i] = operator.applyAsInt(lftArray[i], UNSAFE.getInt(rghtPos));
    }

    /**
     * Processes one int per step from rghtPos up to maxPos, advancing the index by 1 and the
     * address by 4. If rghtPos already equals or passes maxPos, nothing is applied. The parameters
     * are local copies, so the caller's i and rghtPos stay unchanged.
     */
    public static void doRemains(int i, IntBinaryOperator operator, long rghtPos, int[] lftArray, long maxPos) {
        while (rghtPos < maxPos) {
            applyOperation(i, operator, rghtPos, lftArray);
            rghtPos += 4;
            i++;
        }
    }
}
