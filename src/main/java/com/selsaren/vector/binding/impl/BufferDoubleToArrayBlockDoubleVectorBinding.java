/*
 * Performs element-wise arithmetic, copying, comparison and custom double operations where the
 * left operand is a block vector backed by an ArrayDoubleVector and the right is a block vector
 * backed by a BufferDoubleVectorBlock. Each operation follows the same path: take a fence from the
 * parent binding, cast both vectors, check the left's range against the right's length, then
 * resolve each side's block and position into a consistent pair. Each position is converted to an
 * int offset inside its block, and the loop walks the right's length, reading from the right and
 * writing into the left. The fence is released in a finally block, so an exception inside the loop
 * still releases it.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every method treats left as the destination and right as the source; the right vector is only
 * read, never written.
 */
public class BufferDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

    @Override
    public void plus(IVector left, IVector right) {
        // acquireFence may hand back null, so release runs only for a non-null fence and is
        // skipped otherwise.
        Object fence = this.acquireFence();
        try {
            // These generic casts are unchecked, so a vector of the wrong block type fails where
            // getBlock's result is assigned below, not here.
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            // Range check against the left vector for offsets 0 up to the right's length, done
            // before either block is read, so an out-of-range left fails before anything is
            // written.
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // The plain getters are tried first; only when that pair fails validation does the
            // loop spin, re-reading block and position together through the volatile getters until
            // validateBlock accepts a matching pair.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            // Same resolution as for the right side; the two sides are resolved independently, one
            // after the other.
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            // getBlockPosition reduces the long position to the int offset of this vector's first
            // element inside its block, and element i lives at offset plus i.
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            // The loop bound is the right vector's length, so a longer left keeps its trailing
            // elements unchanged, and a length of zero writes nothing.
            for (int i = 0; i < rghtLen; i++) {
                // addDouble adds into the left slot rather than replacing it, so the left
                // accumulates the right's values.
                lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Negative inputs are clamped to zero before adding: a right value of -3.0 adds
                // 0.0, while 2.5 adds 2.5.
                lftBlock.addDouble(lftBlockAddr + i, Math.max(0D, rghtBlock.readDouble(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Only negative inputs contribute: a right value of -4.0 adds -4.0, while 1.5 is
                // clamped to 0.0 and leaves the slot unchanged.
                lftBlock.addDouble(lftBlockAddr + i, Math.min(0D, rghtBlock.readDouble(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Subtraction is expressed as adding the negated right value, so left 5.0 and
                // right 2.0 give 5.0 + (-2.0) = 3.0.
                lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readDouble(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Positive right values are subtracted and negative ones ignored: right 4.0 turns
                // left 10.0 into 6.0, while right -4.0 adds -0.0 and leaves 10.0.
                lftBlock.addDouble(lftBlockAddr + i, -Math.max(0D, rghtBlock.readDouble(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Negating the clamped minimum subtracts only negative values: right -2.0 gives
                // -(-2.0) = 2.0 added to the left, while right 3.0 adds -0.0.
                lftBlock.addDouble(lftBlockAddr + i, -Math.min(0D, rghtBlock.readDouble(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // writeDouble overwrites the left slot, so after the loop the first right-length
                // elements of left hold the right's values.
                lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        Object fence = this.acquireFence();
        try {
            // Sizes are compared before the casts, so vectors of different lengths return false
            // without touching their blocks.
            if (right.size() != left.size()) {
                return false;
            }
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Comparison is on raw bit patterns, not ==, so two NaN values with the same bits
                // count as equal while 0.0 and -0.0 differ, because their sign bits differ.
                if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i)) != Double.doubleToLongBits(lftBlock
                        .readDouble(lftBlockAddr + i))) {
                    return false;
                }
            }
            // Reached when no element differed, which includes two empty vectors.
            return true;
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        // Only double operators are handled here; the int, long and float variants throw at once,
        // without taking a fence.
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass()
                        .getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass()
                        .getName());
    }

    /**
     * Unlike the other operations, this one does not spin when a side fails validation; it hands
     * the whole job to slowApplyAsDouble and returns.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // The fallback starts over from the original vectors and takes its own fence while
                // this one is still held; this finally block then releases the outer fence.
                this.slowApplyAsDouble(left, right, operator);
                return;
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                this.slowApplyAsDouble(left, right, operator);
                return;
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Each element goes through the static helper, with the left value as the
                // operator's first argument and the right value as its second.
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass()
                        .getName());
    }

    /**
     * Fallback for applyAsDouble that resolves both sides with the same spin-until-valid loop used
     * by the arithmetic methods, then runs the operator over every element of the right's length.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        // When called from applyAsDouble this is a second, nested fence acquisition, released by
        // this method's own finally.
        Object fence = this.acquireFence();
        try {
            IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
            IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferDoubleVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector
                        .validateBlock(rghtBlock = rght.getBlockVolatile(),
                                rghtPosition = rght.getPositionVolatile()));
            }
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector
                        .validateBlock(lftBlock = lft.getBlockVolatile(),
                                lftPosition = lft.getPositionVolatile()));
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Applies the operator to one element pair and stores the result in the left block at offset
     * lftBlockAddr plus i; being static, it needs both blocks and offsets already resolved by the
     * caller.
     */
    public static void applyOperation(
            int i,
            DoubleBinaryOperator operator,
            BufferDoubleVectorBlock rghtBlock,
            int rghtBlockAddr,
            ArrayDoubleVector lftBlock,
            int lftBlockAddr) {
        // The left slot is read before it is overwritten, so with a subtraction operator, left 7.0
        // and right 2.0 store 7.0 - 2.0 = 5.0 back into the same slot.
        lftBlock.writeDouble(
                lftBlockAddr + i,
                operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readDouble(rghtBlockAddr + i)));
    }

}
