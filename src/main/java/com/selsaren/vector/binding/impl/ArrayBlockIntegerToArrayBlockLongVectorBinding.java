/*
 * Adds, subtracts, copies or combines the int elements of a right-hand block vector into the long
 * elements of a left-hand block vector, index by index over the right vector's size. Every
 * operation follows the same path. It casts both arguments and calls checkIndex on the left with
 * the right size. It then gets a block and position for each side that ABlockVector.validateBlock
 * accepts, turns each position into a base offset with getBlockPosition, and loops, reading ints
 * from the right block and writing longs into the left block at matching offsets. applyAsLong
 * tries plain reads first and falls back to slowApplyAsLong, which retries with the volatile
 * getters; both share the static applyOperation for the per-element update.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding that applies the values of an integer block vector to a long block vector.
 */
public class ArrayBlockIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

    /**
     * Adds each right int, widened to long, onto the left element at the same index through
     * addLong. The right size bounds the loop, so left elements past that size keep their values
     * and an empty right vector writes nothing.
     */
    @Override
    public void plus(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        // checkIndex runs before any block is read or written, so if it throws, the left vector
        // has not been changed.
        lft.checkIndex(0, rghtLen);

        // The plain getters are tried first. Only when validateBlock rejects that block/position
        // pair does the loop re-read both through the volatile getters, and it repeats until a
        // pair is accepted, so the call keeps spinning for as long as validation fails.
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        // The left side is resolved the same way, independently of the right; block and position
        // are always taken from the same read, so the offset below comes from the pair that passed
        // validation.
        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        // Both base offsets come from the validated positions; the loop then addresses element i
        // of each vector as base + i inside that single block.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    /**
     * Adds only the positive part of each right value: Math.max(0, v) turns -5 into 0 and keeps 7,
     * so negative entries leave the left element unchanged.
     */
    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    /**
     * Adds only the negative part of each right value: Math.min(0, v) keeps -5 and turns 7 into 0,
     * so positive entries leave the left element unchanged.
     */
    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    /**
     * Subtracts by adding the negated right value through addLong; a right value of 3 adds -3 to
     * the left element at the same index.
     */
    @Override
    public void minus(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    /**
     * Subtracts only positive right values: -Math.max(0, v) gives -7 for 7 and 0 for -5, so
     * negative entries change nothing.
     */
    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    /**
     * Subtracts only negative right values, which raises the left element: -Math.min(0, v) gives 5
     * for -5 and 0 for 7.
     */
    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    /**
     * Overwrites the first right-size left elements with the widened right ints using writeLong
     * instead of addLong; left elements beyond that size keep their values.
     */
    @Override
    public void copyFrom(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    /**
     * Never equal.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * Only the long form of the apply operations is supported here; the int, double and float
     * forms throw UnsupportedOperationException naming the runtime class.
     */
    @Override
    public void applyAsInt(
            IVector left,
            IVector right,
            IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Fast path: reads each side's block and position once with the plain getters. If either pair
     * fails validateBlock, the whole call is handed to slowApplyAsLong, and because both checks
     * come before the loop, nothing has been written when the fallback starts.
     */
    @Override
    public void applyAsLong(IVector left,
            IVector right,
            LongBinaryOperator operator) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // The slow path starts over, reading the size and calling checkIndex again before
            // spinning on the volatile getters.
            slowApplyAsLong(left, right, operator);
            return;
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsLong(left, right, operator);
            return;
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        // Each left element becomes operator(leftValue, rightValue), with the left value read
        // before it is overwritten; with Long::sum, a left of 10 and a right of 4 leave 14.
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    @Override
    public void applyAsDouble(IVector left,
            IVector right,
            DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector left,
            IVector right,
            FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Does the same work as the fast path, but spins on the volatile getters until validateBlock
     * accepts each side, as the arithmetic methods do. Being protected, it can be replaced by a
     * subclass.
     */
    protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Updates one element. It reads the left long at lftBlockAddr + i and the right int at
     * rghtBlockAddr + i, passes them to the operator in that order with the int widened to long,
     * and writes the result back to the same left offset. It keeps no state, so callers must pass
     * blocks and base offsets that have already been validated.
     */
    public static void applyOperation(int i,
            LongBinaryOperator operator,
            ArrayIntegerVector rghtBlock,
            int rghtBlockAddr,
            ArrayLongVector lftBlock,
            int lftBlockAddr) {
        lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
    }
}
