/*
 * Adds, subtracts, copies or combines the elements of a vector backed by a float buffer block into
 * a vector backed by a double buffer block, widening each float to double. Every operation follows
 * the same path: acquire the inherited fence, cast both arguments, check the left vector against
 * the right's length, get a block and position for each side that passes
 * ABlockVector.validateBlock, turn the positions into start addresses, then walk both blocks
 * element by element. The right vector is only read and the left is only written. applyAsDouble
 * tries a single read of each block first and hands over to slowApplyAsDouble when a block fails
 * validation.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * This class is an implementation of IVectorBinding, it describes the binding behavior between two Vectors of
 * types {@link BufferFloatVectorBlock} and {@link BufferDoubleVectorBlock}. The float values of the right vector
 * are widened to double before being applied to the left vector.
 */
public class BufferFloatToBufferDoubleVectorBinding extends AVectorBinding {

    public BufferFloatToBufferDoubleVectorBinding() {
        super();
    }

    /**
     * Adds each right element, widened to double, to the left element at the same index. Left
     * elements past the right vector's length are not touched.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // The fence may be null, so the finally block releases it only when one was returned;
        // being in finally, it is released even when a cast, the index check or a block access
        // throws.
        final Object fence = this.acquireFence();
        try {
            // Only the cast to IBlockVector is checked at run time; a vector with the wrong block
            // type fails later, with a ClassCastException when its block is assigned to the typed
            // local.
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            // The right vector's size sets how many elements are processed, so a right vector of
            // size 0 leaves the left vector unchanged.
            final int rghtLen = rght.size();
            // The left vector is checked for the range starting at 0 and covering the right
            // vector's length before any block is read, because the loop below writes that many
            // left elements.
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
            // The first read uses the plain getters; only if validateBlock rejects that pair does
            // the loop re-read block and position through the volatile getters, repeating until a
            // pair is accepted. Block and position are always re-read together, so a block is
            // never paired with a position from another read.
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            // The left side goes through the same validation as the right, independently, so each
            // side may need its own retries.
            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            // Both addresses are computed once from the validated positions; element i is then at
            // address plus i in each block, so index 0 of each vector maps to its block's start
            // address.
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                // Widening float to double is exact, so the sum sees the float's precise value:
                // 0.1f is added as 0.10000000149011612, not 0.1.
                final double rghtValue = rghtBlock.readFloat(rghtBlockAddr + i);
                lftBlock.addDouble(lftBlockAddr + i, rghtValue);
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive part of each right element: for right values 3.0 and -2.5 the left
     * grows by 3.0 and 0.0.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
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

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                final double rghtValue = rghtBlock.readFloat(rghtBlockAddr + i);
                // Math.max returns NaN when the right value is NaN, so NaN elements still reach
                // the left vector.
                lftBlock.addDouble(lftBlockAddr + i, Math.max(0.0, rghtValue));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative part of each right element: for right values 3.0 and -2.5 the left
     * changes by 0.0 and -2.5.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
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

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                final double rghtValue = rghtBlock.readFloat(rghtBlockAddr + i);
                // Math.min also passes NaN through, so a NaN right element turns the left element
                // into NaN.
                lftBlock.addDouble(lftBlockAddr + i, Math.min(0.0, rghtValue));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts by adding the negated right value: left 5.0 and right 1.5 give 3.5.
     */
    @Override
    public void minus(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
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

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                final double rghtValue = rghtBlock.readFloat(rghtBlockAddr + i);
                lftBlock.addDouble(lftBlockAddr + i, -rghtValue);
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only the positive part of each right element: right 3.0 lowers the left by 3.0,
     * while right -2.5 adds -0.0, which leaves any non-zero left value unchanged.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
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

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                final double rghtValue = rghtBlock.readFloat(rghtBlockAddr + i);
                lftBlock.addDouble(lftBlockAddr + i, -Math.max(0.0, rghtValue));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only the negative part of each right element, so the left grows by its magnitude:
     * right -2.5 adds 2.5 and right 3.0 adds -0.0.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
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

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                final double rghtValue = rghtBlock.readFloat(rghtBlockAddr + i);
                // The negated minimum is never below zero for non-NaN input, so this method can
                // only raise or keep left values.
                lftBlock.addDouble(lftBlockAddr + i, -Math.min(0.0, rghtValue));
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites the first size-of-right left elements with the widened right values; the earlier
     * left contents are not read.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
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

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                final double rightValue = rghtBlock.readFloat(rghtBlockAddr + i);
                lftBlock.writeDouble(lftBlockAddr + i, rightValue);
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Returns false without reading either argument, so even the same vector passed twice compares
     * as not equal.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        // Not implemented for this binding: always reports the vectors as different
        return false;
    }

    /**
     * The int, long and float variants throw UnsupportedOperationException naming the runtime
     * class, so callers must use applyAsDouble with this binding.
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
     * Replaces each left element with operator(left value, widened right value), reading the
     * blocks once and leaving a failed validation to slowApplyAsDouble.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            // Block and position are read once through the plain getters with no retry loop; a
            // pair that fails validation is not retried here.
            final BufferFloatVectorBlock rghtBlock = rght.getBlock();
            final long rghtPosition = rght.getPosition();
            // No element has been written when a fallback happens, so slowApplyAsDouble can redo
            // the whole operation from the start without applying the operator twice to any
            // element. It acquires its own fence while this one is still held, and this method's
            // finally releases the outer fence after the return.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // The block is not valid yet: fall back to the path that waits for a consistent block
                this.slowApplyAsDouble(left, right, operator);
                return;
            }

            final BufferDoubleVectorBlock lftBlock = lft.getBlock();
            final long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                // The block is not valid yet: fall back to the path that waits for a consistent block
                this.slowApplyAsDouble(left, right, operator);
                return;
            }

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            // Each index is read, combined and written in one applyOperation call, so the operator
            // sees the left value as it stands before that index is updated.
            for (int i = 0; i < rghtLen; ++i) {
                applyOperation(
                    i,
                    operator,
                    rghtBlock,
                    rghtBlockAddr,
                    lftBlock,
                    lftBlockAddr
                );
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Float operators are not accepted, even though the right elements are floats; results are
     * always computed in double.
     */
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Repeats the work of applyAsDouble from the beginning, re-reading both vectors and retrying
     * through the volatile getters until each block and position pair passes validation. It is
     * also callable directly, without going through applyAsDouble first.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        // This fence is separate from the one held by applyAsDouble when called from there; each
        // call releases only the fence it acquired.
        final Object fence = this.acquireFence();
        try {
            final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock rghtBlock = rght.getBlock();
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

            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; ++i) {
                applyOperation(
                    i,
                    operator,
                    rghtBlock,
                    rghtBlockAddr,
                    lftBlock,
                    lftBlockAddr
                );
            }
        } finally {
            if (fence != null) {
                this.releaseFence(fence);
            }
        }
    }

    /**
     * Applies the operator to the values at index i of both blocks and writes the result into the left block.
     *
     * @param i the index of the element, relative to the block addresses
     * @param operator the operator to apply
     * @param rghtBlock the right vector block, from which values are read
     * @param rghtBlockAddr the start address of the vector in the right block
     * @param lftBlock the left vector block, into which the results are written
     * @param lftBlockAddr the start address of the vector in the left block
     */
    public static void applyOperation(
            final int i,
            final DoubleBinaryOperator operator,
            final BufferFloatVectorBlock rghtBlock,
            final int rghtBlockAddr,
            final BufferDoubleVectorBlock lftBlock,
            final int lftBlockAddr
    ) {
        // The left value is always the operator's first argument and the widened right value its
        // second, so argument order matters for operators like subtraction: with (a, b) -> a - b,
        // left 5.0 and right 2.0f give 3.0, while with (a, b) -> a * b, left 2.0 and right 1.5f
        // give 3.0 as well, and either result overwrites the left element.
        lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readFloat(rghtBlockAddr + i)));
    }

}
