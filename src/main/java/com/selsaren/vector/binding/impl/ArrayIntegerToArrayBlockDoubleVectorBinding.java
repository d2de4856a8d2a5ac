/*
 * Adds, subtracts, copies or combines the values of an int-array vector into a block-backed double
 * vector, changing the left operand in place and leaving the right one unchanged. Every operation
 * follows one path: cast the operands, check the left range from 0 to the right's size, read the
 * left's block and position, re-read both through the volatile getters until
 * ABlockVector.validateBlock accepts the pair, turn the position into a base offset inside that
 * block, then walk the right's underlying int array and update the double at base + i.
 * Sign-filtered variants clamp each int against 0 with Math.max or Math.min before adding.
 * applyAsDouble tries the first plain read and hands over to slowApplyAsDouble only when that read
 * fails validation; both call applyOperation for each element.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} for the binding between {@link ArrayIntegerVector} and
 * {@link ArrayDoubleVector}.
 */
public class ArrayIntegerToArrayBlockDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds each right value to the matching left element; a right of size 0 writes nothing. The
     * right must be an ArrayIntegerVector and the left an IBlockVector over ArrayDoubleVector,
     * otherwise a cast throws ClassCastException.
     */
    @Override
    public void plus(final IVector left, final IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        // The range 0 to rghtLen is checked once here, before any element is touched; the loop
        // below adds no range check of its own.
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // The first read uses the plain getters; only when validateBlock rejects that pair does
        // the code switch to the volatile getters. It reads block and position together on each
        // pass, so the pair used afterwards always comes from the same pass.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        // Base offset inside the block for the left's element 0; right element i lands at this
        // offset plus i.
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // The int is widened to double, and every int fits exactly in a double, so no
            // precision is lost before the add.
            lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
        }
    }

    /**
     * Adds only the positive part of each right value: for right values 5 and -3, Math.max(0, v)
     * yields 5 and 0, so the first left element grows by 5 and the second stays the same.
     */
    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtArray[i]));
        }
    }

    /**
     * Adds only the negative part: for 5 and -3, Math.min(0, v) yields 0 and -3, so the first left
     * element is unchanged and the second drops by 3.
     */
    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtArray[i]));
        }
    }

    /**
     * Subtraction is done by adding the negated int, so it shares addDouble with the plus
     * variants.
     */
    @Override
    public void minus(final IVector left, final IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
        }
    }

    /**
     * Subtracts only positive right values: for 5 and -3, -Math.max(0, v) gives -5 and 0.
     */
    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
        }
    }

    /**
     * Subtracts only negative right values, which raises the left: for 5 and -3, -Math.min(0, v)
     * gives 0 and 3, so the second left element grows by 3.
     */
    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
        }
    }

    /**
     * Overwrites rather than adds: left elements 0 to rghtLen - 1 take the right's values as
     * doubles, and left elements past that range are not written.
     */
    @Override
    public void copyFrom(final IVector left, final IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
        }
    }

    @Override
    public boolean equals(final IVector left, final IVector right) {
        return false;
    }

    // The following binary operations (except double) are not implemented.

    @Override
    public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Fast path: uses the block and position from the plain getters when they validate on the
     * first read, skipping the volatile re-read loop.
     */
    @Override
    public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator binop) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        final ArrayDoubleVector lftBlock = lft.getBlock();
        final long lftPosition = lft.getPosition();
        // Check if it is possible to proceed to fast path
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // The slow path repeats the casts and the range check from the start, so nothing read
            // here is carried over.
            slowApplyAsDouble(left, right, binop);
            return;
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, binop, rghtArray, lftBlock, lftBlockAddr);
        }
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Same per-element work as applyAsDouble, but it keeps re-reading through the volatile getters
     * until validateBlock accepts the pair, and only then touches any element.
     */
    protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator binop) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // Re-read block and position until they are consistent
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, binop, rghtArray, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Reads the left double at lftBlockAddr + i, passes it as the first operand and the widened
     * right int as the second, and writes the result back to the same place; with binop (a, b) ->
     * a * b, left 2.0 and right 3, it stores 6.0. The read and the write are two separate calls on
     * the block.
     */
    public static void applyOperation(int i, final DoubleBinaryOperator binop, final int[] rghtArray, final ArrayDoubleVector lftBlock, final int lftBlockAddr) {
        lftBlock.writeDouble(
                lftBlockAddr + i,
                binop.applyAsDouble(
                        lftBlock.readDouble(lftBlockAddr + i),
                        rghtArray[i]));
    }
}
