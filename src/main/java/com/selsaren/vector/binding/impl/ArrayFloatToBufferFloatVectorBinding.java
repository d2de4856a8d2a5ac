/*
 * Applies element-wise float arithmetic, copying and comparison where the right operand is an
 * ArrayFloatVector backed by a heap float array and the left operand is a block vector over
 * BufferFloatVectorBlock, writing results into the left block. Every operation casts both
 * operands, range-checks the left vector against the right length, and then gets a block and a
 * long position. It first tries plain reads and, if ABlockVector.validateBlock rejects that pair,
 * repeats volatile reads until a pair validates. The position becomes an int block address, and
 * element i is handled at that address plus i. Integer, long and double operators are rejected, so
 * only float operators are supported.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link IVectorBinding} to bind an {@link ArrayFloatVector} to an
 * {@link BufferFloatVector}.
 */
public class ArrayFloatToBufferFloatVectorBinding extends AVectorBinding {

    /**
     * Adds right[i] to left[i] for every index below the right size, using addFloat on the block.
     * For example, with a block address of 8 and right {1, 2}, block slots 8 and 9 grow by 1 and
     * 2. Left elements past the right length are left unchanged.
     */
    @Override
    public void plus(final IVector left, final IVector right) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        // Unchecked casts: operands of any other type fail with ClassCastException before anything
        // is written.
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        // The range starting at 0 and as long as the right vector is checked on the left vector
        // before any block access, because the loops below are bounded only by the right length.
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            // Converts the long vector position into the int offset inside the block where element
            // 0 lives; the loops then address element i at this offset plus i.
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
            }
        } else {
            // Re-reads block and position through volatile reads, both inside each attempt, until
            // validateBlock accepts the pair, so the loop never uses an offset from one read with
            // a block from another. There is no retry limit; the loop spins as long as validation
            // keeps failing.
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            // This loop repeats the one in the plain-read branch, so any change to the per-element
            // operation must be made in both branches.
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
            }
        }
    }

    /**
     * Adds only the positive parts of right, because Math.max clamps negatives to zero. For
     * example, right {3, -2} adds 3 and 0 to the first two left elements. A NaN in right still
     * propagates, since Math.max returns NaN for a NaN argument.
     */
    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtArray[i]));
            }
        } else {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtArray[i]));
            }
        }
    }

    /**
     * Adds only the negative parts of right, because Math.min clamps positives to zero. For
     * example, right {3, -2} adds 0 and -2.
     */
    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtArray[i]));
            }
        } else {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtArray[i]));
            }
        }
    }

    /**
     * Subtracts right from left by adding the negation of each right element, so the same addFloat
     * path serves both plus and minus.
     */
    @Override
    public void minus(final IVector left, final IVector right) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
            }
        } else {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
            }
        }
    }

    /**
     * Subtracts only the positive parts of right. For example, right {3, -2} changes left by -3
     * and by 0, because -Math.max(0, -2) is negative zero and adding it leaves the value as it is.
     */
    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
            }
        } else {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
            }
        }
    }

    /**
     * Subtracts only the negative parts of right, which raises the left values. For example, right
     * {3, -2} changes left by 0 and +2, since -Math.min(0, -2) is 2.
     */
    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
            }
        } else {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
            }
        }
    }

    /**
     * Overwrites left[i] with right[i] through writeFloat instead of adding, for every index below
     * the right size.
     */
    @Override
    public void copyFrom(final IVector left, final IVector right) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
            }
        } else {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
            }
        }
    }

    /**
     * Compares element by element using the raw bits from Float.floatToIntBits. This means all NaN
     * values count as equal to each other, while 0.0f and -0.0f count as different.
     */
    @Override
    public boolean equals(final IVector left, final IVector right) {
        // Sizes are compared before any cast, so operands of unequal size return false even when
        // they are not of the expected types.
        if (right.size() == left.size()) {
            final ArrayFloatVector rght = (ArrayFloatVector) right;
            final IBlockVector<BufferFloatVectorBlock> lft =
                    (IBlockVector<BufferFloatVectorBlock>) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferFloatVectorBlock lftBlock;
            long lftPosition;
            // tries to get values from non-volatile read and if it fails reads volatile values
            if (ABlockVector.validateBlock(lftBlock = lft.getBlock(),
                    lftPosition = lft.getPosition())) {
                final float[] rghtArray = rght.getUnderlying();
                final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
                for (int i = 0; i < rghtLen; i++) {
                    // Returns at the first index whose bit patterns differ, without reading the
                    // rest of the block.
                    if (Float.floatToIntBits(rghtArray[i])
                            != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
                        return false;
                    }
                }
            } else {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
                final float[] rghtArray = rght.getUnderlying();
                final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
                for (int i = 0; i < rghtLen; i++) {
                    if (Float.floatToIntBits(rghtArray[i])
                            != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Always throws, because only float operators are handled for this pairing.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + getClass().getName());
    }

    /**
     * Always throws, for the same reason as applyAsInt.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + getClass().getName());
    }

    /**
     * Always throws; a double operator is not converted to a float one.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + getClass().getName());
    }

    /**
     * Replaces each left[i] with operator(left[i], right[i]), passing the left value first. When
     * the plain read validates, the loop runs inline; otherwise the whole operation is handed to
     * slowApplyAsFloat.
     */
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock;
        long lftPosition;
        if (ABlockVector.validateBlock(lftBlock = lft.getBlock(), lftPosition = lft.getPosition())) {
            final float[] rghtArray = rght.getUnderlying();
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
            }
        } else {
            // The slow path casts the operands, checks the range and reads the plain block and
            // position again before falling back to volatile reads, so the checks done above are
            // repeated.
            slowApplyAsFloat(left, right, operator);
        }
    }

    /**
     * Resolves a valid block and position first, trying a plain read and then volatile retries,
     * and afterwards runs a single loop. The code after the fallback is shared, unlike the
     * duplicated branches in the other methods.
     */
    protected void slowApplyAsFloat(
        IVector left,
        IVector right,
        FloatBinaryOperator operator) {
        // Casts again because the caller passes the original interface-typed operands; unsupported
        // types fail here just as they do in applyAsFloat.
        final ArrayFloatVector rght = (ArrayFloatVector) right;
        final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        BufferFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // tries to get values from non-volatile read and if it fails reads volatile values
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Loops until validateBlock accepts a volatile block and position pair; the later loop
            // only runs with a validated pair.
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final float[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Reads the left value at lftBlockAddr + i, applies the operator with the right array element
     * as the second argument, and writes the result back to the same slot. For example, with a
     * left value of 5, a right value of 2 and the operator (a, b) -> a * b, the method writes 10.
     * The read and the write are separate calls on the block.
     */
    public static void applyOperation(
            int i,
            FloatBinaryOperator operator,
            float[] rghtArray,
            BufferFloatVectorBlock lftBlock,
            int lftBlockAddr) {
        lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock
                .readFloat(lftBlockAddr + i), rghtArray[i]));
    }
}
