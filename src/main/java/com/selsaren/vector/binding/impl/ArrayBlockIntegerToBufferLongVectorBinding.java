/*
 * Performs in-place element-wise operations between two block vectors. The left operand is backed
 * by long buffer blocks and the right operand by int arrays, and results go into the left. Each
 * arithmetic and copy method follows the same sequence: cast both arguments, have the left vector
 * check the range from 0 over the right's size, and get each side's block and position as a pair
 * that ABlockVector.validateBlock accepts. It then turns each position into an int offset inside
 * its block and walks the right's elements one by one. The class keeps no fields, so the only
 * state touched is that of the two vectors and their blocks.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for int-array block vectors on the right and long-buffer block vectors on the left. The
 * casts at the top of each method only check that both arguments are IBlockVector. A wrong block
 * type shows up as a ClassCastException when getBlock's result is assigned to the typed local.
 */
public class ArrayBlockIntegerToBufferLongVectorBinding extends AVectorBinding {
    @Override
    public void plus(final IVector left, final IVector right) {
        // The right vector supplies both the element count and the values read, so its size sets
        // the length of every loop below.
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        // The range check runs before any element is written. With a right size of 0, the loop
        // does nothing, but the block and position reads still happen.
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // Block and position are first read with plain gets. Only if validateBlock rejects that
        // pair does the code enter the loop below, which rereads both with volatile gets until a
        // matching pair is seen. They must be read as a pair because the offset computed from the
        // position is used only against the block it was read with.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // Same snapshot step for the left side, validated separately from the right's pair.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        // getBlockPosition turns the long position into the int offset of this vector's first
        // element inside its block. Element i then sits at offset + i in the respective block.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // addLong accumulates into the left, with the right's int widened to long. For
            // example, left 10 plus right -3 leaves 7.
            lftBlock.addLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Math.max(0, v) turns negative right values into 0, so only positive ones are added.
            // Right [3, -2] onto left [10, 10] gives [13, 10].
            lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Math.min(0, v) keeps only negative right values. Right [3, -2] onto left [10, 10]
            // gives [10, 8].
            lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void minus(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Subtraction is done by adding the negated right value. Right [3, -2] onto left [10,
            // 10] gives [7, 12].
            lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // The clamp turns negatives into 0, so only positive right values are subtracted.
            // Right [3, -2] onto left [10, 10] gives [7, 10].
            lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Negating the min-clamped value subtracts only negative right values, which raises
            // the left. Right [3, -2] onto left [10, 10] gives [10, 12].
            lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void copyFrom(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // writeLong overwrites rather than accumulates, storing each int widened to long. Left
            // elements past the right's size keep their old values.
            lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public boolean equals(final IVector left, final IVector right) {
        return false;
    }

    /**
     * Only the long-operator variant is implemented here. This method and the double and float
     * variants throw UnsupportedOperationException naming the runtime class.
     */
    @Override
    public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // This method differs from the other operations: it makes one plain read per side and,
            // if validateBlock rejects it, hands the whole call to slowApplyAsLong. That method
            // starts over with its own casts, range check and volatile retry loop. The return
            // stops this method from also processing the elements.
            this.slowApplyAsLong(left, right, operator);
            return;
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            this.slowApplyAsLong(left, right, operator);
            return;
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Each element goes through the shared static helper, so the fast and slow paths apply
            // the operator the same way.
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    @Override
    public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Fallback for applyAsLong that repeats the full setup instead of reusing the caller's reads.
     * Once a valid pair is obtained for each side, it runs the same loop as the fast path.
     */
    protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // retry until a consistent block and position are read
            }
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Combines one element: it reads the left long and the right int widened to long, passes them
     * to the operator in that order, and overwrites the left slot with the result. For example,
     * with (a, b) -> a * b, left 4 and right 3 leave 12 at left offset + i.
     */
    public static void applyOperation(int i, LongBinaryOperator operator, ArrayIntegerVector rghtBlock, int rghtBlockAddr, BufferLongVectorBlock lftBlock, int lftBlockAddr) {
        lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
    }
}
