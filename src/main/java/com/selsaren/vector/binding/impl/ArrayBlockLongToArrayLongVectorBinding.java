/*
 * Implements element-wise arithmetic, copying, comparison and long-operator application where the
 * left vector is an ArrayLongVector backed by a long array and the right vector is a block vector
 * whose elements live in a shared ArrayLongVector block starting at a position. Each operation
 * casts both arguments and checks the left index range against the right's size. It then obtains a
 * block and position pair that ABlockVector.validateBlock accepts and turns the position into an
 * int offset with getBlockPosition. Finally it walks i from 0 to the right's size, reading the
 * block at offset + i and updating the left array at i in place.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * An {@link AVectorBinding} between {@link ArrayLongVector} and {@link IBlockVector} of
 * {@link ArrayLongVector}
 */
public class ArrayBlockLongToArrayLongVectorBinding extends AVectorBinding {

    /**
     * Adds each right element into the matching left slot; long addition wraps on overflow, so
     * left 9223372036854775807 plus right 1 yields -9223372036854775808.
     */
    @Override
    public void plus(final IVector left, final IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        // The range check runs before the snapshot and the loop, so the right's length is checked
        // against the left before any left element is written.
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // The first read of block and position uses the plain getters. Only when validateBlock
        // rejects that pair does the loop retry with the volatile getters until a matching pair is
        // seen, so the offset is computed only from a pair that validateBlock accepted.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        // Right element i sits at block offset rghtBlockAddr + i; with an offset of 16 and size 3,
        // the loop reads block slots 16, 17 and 18 into left slots 0, 1 and 2.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        // With an empty right vector the loop runs zero times and the left array stays unchanged.
        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] += rghtBlock.readLong(rghtBlockAddr + i);
        }
    }

    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            // Math.max clamps negatives to zero, so right values 5 and -3 add 5 and 0.
            lftArray[i] += Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            // Math.min keeps only non-positive values, so right values 5 and -3 add 0 and -3.
            lftArray[i] += Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    @Override
    public void minus(final IVector left, final IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] -= rghtBlock.readLong(rghtBlockAddr + i);
        }
    }

    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            // Subtracts only positive parts: right 7 lowers the left value by 7, right -2 leaves
            // it as is.
            lftArray[i] -= Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            // Subtracting min(0, r) raises the left value by the magnitude of negative elements:
            // right -4 adds 4 to left, right 6 changes nothing.
            lftArray[i] -= Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    @Override
    public void copyFrom(final IVector left, final IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            // Overwrites left slots 0 to size - 1 with the block's values; any left slots past the
            // right's size keep their old contents.
            lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
        }
    }

    @Override
    public boolean equals(final IVector left, final IVector right) {
        // Sizes are compared first, so a length mismatch returns false without taking a block
        // snapshot, and the range check below only ever sees equal lengths.
        if (right.size() != left.size()) {
            return false;
        }
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            // Returns false at the first differing element; two empty vectors skip the loop and
            // reach the final true.
            if (rghtBlock.readLong(rghtBlockAddr + i) != lftArray[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The int, double and float operator variants are not supported by this binding and throw
     * UnsupportedOperationException without touching either vector.
     */
    @Override
    public void applyAsInt(final IVector left, final IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(final IVector left, final IVector right, LongBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        final ArrayLongVector rghtBlock = rght.getBlock();
        final long rghtPosition = rght.getPosition();
        // Unlike the other methods, a rejected first snapshot is not retried here. The call is
        // handed to slowApplyAsLong, which repeats the casts and the range check and then retries
        // with the volatile getters.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            this.slowApplyAsLong(left, right, operator);
            return;
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            // The fast and slow paths share this static helper, so the operator sees its arguments
            // in the same order on both.
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
        }
    }

    @Override
    public void applyAsDouble(final IVector left, final IVector right,
            DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(final IVector left, final IVector right,
            FloatBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Fallback for applyAsLong when the plain snapshot fails validation; it follows the same retry
     * pattern as plus and then runs the same loop as the fast path.
     */
    protected void slowApplyAsLong(final IVector left, final IVector right,
            LongBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final ArrayLongVector lft = (ArrayLongVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();

                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final long[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
        }
    }

    /**
     * Calls the operator with the current left value first and right element i second, and stores
     * the result back into left slot i. For (a, b) -> a - b, left 10 and right 3 leave 7 in slot
     * i. Callers must pass an i within the left array and an offset for which rghtBlockAddr + i
     * lies inside the block.
     */
    public static void applyOperation(int i, LongBinaryOperator operator,
            ArrayLongVector rghtBlock, int rghtBlockAddr, long[] lftArray) {
        lftArray[i] = operator.applyAsLong(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
    }

}
