/*
 * Adds, subtracts, copies or combines float values from a right-hand block vector whose data is
 * read with UNSAFE.getFloat at raw addresses, into the double elements of a left-hand block vector
 * that uses array-backed blocks. Each operation follows the same steps. It takes an optional fence
 * and casts both vectors. It checks that the left vector can take as many elements as the right
 * holds. It resolves a block and position pair for each side that validateBlock accepts, then
 * walks the right side in 4-byte steps while the left index moves by one element. A four-way
 * unrolled loop runs first, then a tail loop finishes the last elements.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * A binding that reads floats sequentially from a direct block vector on the right hand side and
 * writes doubles sequentially into an array block vector on the left hand side.
 */
public class DirectFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds each right float, widened to double, to the left element with the same index, starting
     * at index 0 on both sides and covering as many elements as the right vector holds.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // The fence can be null, so the finally block releases it only when one was handed out.
        // The release runs even when a cast, the index check or a read throws.
        final Object fence = this.acquireFence();
        try {
            // The casts are checked at run time only against IBlockVector itself; the generic
            // block type is erased. A vector with a different block type would therefore fail
            // later, where getBlock's result is used, not here.
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            // The length comes from the right vector alone, and the check on the left runs before
            // any element is written.
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // The cheap reads of block and position are tried first. If validateBlock rejects the
            // pair, both are read again through the volatile getters as a pair, until they
            // validate together. That spin has no bound or back-off, so it lasts as long as the
            // vector stays invalid.
            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght
                        .getPositionVolatile()));
            }
            // The left side is resolved the same way and independently, so each side may wait on
            // its own.
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            // rghtPos is a raw memory address passed straight to UNSAFE.getFloat. The loops below
            // move it 4 bytes per float.
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            // lftBlockAddr is an element index into the left block, not a byte address. i is added
            // to it, one per element, while rghtPos moves 4 bytes for the same element.
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            // maxPos bounds the tail loop and maxUnroll bounds the unrolled loop. Both are
            // compared directly with the byte address rghtPos.
            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            // Unrolled loop handling four elements per iteration
            while (rghtPos < maxUnroll) {
                // The four reads at rghtPos, +4, +8 and +12 pair with left indexes i to i+3. For
                // example, with lftBlockAddr 10 and i 4, the floats at rghtPos..rghtPos+12 update
                // left elements 14 to 17.
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getFloat(rghtPos));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + UNSAFE.getFloat(rghtPos + 4L));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + UNSAFE.getFloat(rghtPos + 8L));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + UNSAFE.getFloat(rghtPos + 12L));
                rghtPos += 16L;
                i += 4;
            }

            // Complete the loop if it was not a multiple of the unroll factor
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getFloat(rghtPos));
                rghtPos += 4L;
                i++;
            }
        } finally {
            // A null fence means nothing was acquired, so there is nothing to release.
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive part of each right value. Math.max(0, x) uses the float overload, so
     * negative values add 0 and leave the left element as it was, while NaN still passes through.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght
                        .getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            // Unrolled loop handling four elements per iteration
            while (rghtPos < maxUnroll) {
                // For example, a right value of -2.5f adds 0 and a value of 3.0f adds 3.0. Left
                // elements 0.0 and 1.0 become 0.0 and 4.0.
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.max(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + Math.max(0, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + Math.max(0, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + Math.max(0, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            // Complete the loop if it was not a multiple of the unroll factor
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.max(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                i++;
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative part of each right value. Math.min(0, x) turns positive values into
     * 0, so only negative right values lower the left element.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght
                        .getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            // Unrolled loop handling four elements per iteration
            while (rghtPos < maxUnroll) {
                // For example, with a left element of 5.0, a right value of -2.0f gives 3.0 and a
                // right value of 7.0f gives 5.0, unchanged.
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.min(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            // Complete the loop if it was not a multiple of the unroll factor
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.min(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                i++;
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts each right float, widened to double, from the left element at the same index, over
     * as many elements as the right vector holds.
     */
    @Override
    public void minus(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            // Unrolled loop handling four elements per iteration
            while (rghtPos < maxUnroll) {
                // For example, a left value of 1.5 and a right value of 0.25f give 1.25, written
                // back to the same left index.
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getFloat(rghtPos));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - UNSAFE.getFloat(rghtPos + 4L));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - UNSAFE.getFloat(rghtPos + 8L));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - UNSAFE.getFloat(rghtPos + 12L));

                rghtPos += 16L;
                i += 4;
            }
            // Complete the loop if it was not a multiple of the unroll factor
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getFloat(rghtPos));
                rghtPos += 4L;
                i++;
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only the positive part of each right value, so negative right values leave the
     * left element as it was.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            // Unrolled loop handling four elements per iteration
            while (rghtPos < maxUnroll) {
                // For example, with a left element of 10.0, a right value of 4.0f gives 6.0 and a
                // right value of -4.0f gives 10.0.
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.max(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            // Complete the loop if it was not a multiple of the unroll factor
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.max(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                i++;
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only the negative part of each right value. Because that part is zero or below,
     * each negative right value raises the left element by its magnitude.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            // Unrolled loop handling four elements per iteration
            while (rghtPos < maxUnroll) {
                // For example, with a left element of 1.0, a right value of -2.0f gives 1.0 -
                // (-2.0) = 3.0, and a right value of 2.0f leaves 1.0.
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.min(0, UNSAFE.getFloat(rghtPos)));
                lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getFloat(rghtPos + 4L)));
                lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getFloat(rghtPos + 8L)));
                lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getFloat(rghtPos + 12L)));
                rghtPos += 16L;
                i += 4;
            }
            // Complete the loop if it was not a multiple of the unroll factor
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.min(0, UNSAFE.getFloat(rghtPos)));
                rghtPos += 4L;
                i++;
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites left elements 0 to size-1 with the widened right floats without reading them
     * first. Left elements past the right vector's length keep their values.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
            int i = 0;
            // Unrolled loop handling four elements per iteration
            while (rghtPos < maxUnroll) {
                // Widening a float to double is exact, so each copied value keeps the float's
                // value.
                lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getFloat(rghtPos));
                lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getFloat(rghtPos + 4L));
                lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getFloat(rghtPos + 8L));
                lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getFloat(rghtPos + 12L));
                rghtPos += 16L;
                i += 4;
            }
            // Complete the loop if it was not a multiple of the unroll factor
            while (rghtPos < maxPos) {
                lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getFloat(rghtPos));
                rghtPos += 4L;
                i++;
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Returns false for any pair of vectors, without reading either one.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * Only double operators are handled by this binding. The int, long and float forms throw
     * UnsupportedOperationException before touching either vector.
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
     * Replaces each left element with operator(leftValue, rightFloat). It tries one quick
     * validation per side and does not spin here itself.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // When a pair fails validation, the whole operation is handed to slowApplyAsDouble,
            // which waits for a valid block. Nothing has been written yet at this point.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // Block not valid yet, fall back to the path that waits for a valid block
                this.slowApplyAsDouble(left, right, operator);
                // Returning from inside the try still runs the finally block, so this method's own
                // fence is released after the slow path has released its own.
                return;
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                // Block not valid yet, fall back to the path that waits for a valid block
                this.slowApplyAsDouble(left, right, operator);
                return;
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;

            // The operator is called once per element, in rising index order, even within the
            // unrolled group. Side effects in the operator therefore happen in element order.
            while (rghtPos < maxUnroll) {
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
                applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
                applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
                rghtPos += 16L;
                i += 4;
            }
            // The call is skipped when the two bounds are equal. In that case the unrolled loop
            // has already stopped at the final bound.
            if (maxPos != maxUnroll) {// Not a multiple of the UNROLL FACTOR
                doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Does the same work as applyAsDouble but spins on the volatile getters until each block
     * validates. When applyAsDouble calls it, this method takes a second fence while the caller's
     * fence is still held.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
            final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            DirectFloatVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght
                        .getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()));
            }
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            long maxPos = getMaxPos(rghtPos, rghtLen, 2);
            long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

            int i = 0;

            while (rghtPos < maxUnroll) {
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
                applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
                applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
                rghtPos += 16L;
                i += 4;
            }
            if (maxPos != maxUnroll) {// Not a multiple of the UNROLL FACTOR
                doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Reads left element lftBlockAddr+i and the float at rghtPos, widened to double, passes them
     * to the operator in that order, and writes the result back to the same left index.
     */
    public static void applyOperation(int i, DoubleBinaryOperator operator, long rghtPos, ArrayDoubleVector lftBlock, int lftBlockAddr) {
        lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getFloat(rghtPos)));
    }

    /**
     * Handles the elements that remain one at a time, from rghtPos up to but not including maxPos,
     * while i moves along with it. i and rghtPos are parameters, so changing them here leaves the
     * caller's copies untouched. If rghtPos is already at or past maxPos, nothing is written.
     */
    public static void doRemains(int i, DoubleBinaryOperator operator, long rghtPos, ArrayDoubleVector lftBlock, int lftBlockAddr, long maxPos) {
        while (rghtPos < maxPos) {
            applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
            rghtPos += 4L;
            i++;
        }
    }
}
