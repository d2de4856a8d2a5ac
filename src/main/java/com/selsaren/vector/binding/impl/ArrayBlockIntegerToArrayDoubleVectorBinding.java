/*
 * Applies the int elements of a right-hand block vector to a left-hand vector backed by a double
 * array, index by index over the right vector's size. Each method casts the arguments, calls
 * checkIndex on the left with the right size, and gets a right block and position that
 * ABlockVector.validateBlock accepts. It turns that position into a base offset and updates
 * lftArray[i] from the int at base + i. Only the right side is a block vector, so the left array
 * is indexed from zero and needs no validation. applyAsDouble tries one plain read and falls back
 * to slowApplyAsDouble, which retries with the volatile getters; both use the static
 * applyOperation.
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
 * Binding that applies the values of an integer block vector to a double array vector.
 */
public class ArrayBlockIntegerToArrayDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds each right int, converted to double, onto lftArray[i]; only the first right-size
     * entries change, and an empty right vector leaves the array untouched.
     */
    @Override
    public void plus(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
        final int rghtLen = rght.size();
        // checkIndex runs before the block is read or the array is touched, so if it throws, no
        // entry has been changed.
        lft.checkIndex(0, rghtLen);

        // The plain getters are read first. If validateBlock rejects the pair, both are re-read
        // through the volatile getters until a pair is accepted, so the base offset always matches
        // a validated block.
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        // The loop writes straight into the array returned by getUnderlying, starting at index 0
        // whatever offset the right block uses.
        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] += rghtBlock.readInt(rghtBlockAddr + i);
        }
    }

    /**
     * Adds only positive right values: 7 adds 7.0 and -5 adds 0, so negative entries leave the
     * array unchanged.
     */
    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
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

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] += Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    /**
     * Adds only negative right values: -5 adds -5.0 and 7 adds 0, so positive entries leave the
     * array unchanged.
     */
    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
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

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] += Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    /**
     * Subtracts each right int, widened to double, from lftArray[i]; an entry of 10.0 and a right
     * value of 3 give 7.0.
     */
    @Override
    public void minus(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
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

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] -= rghtBlock.readInt(rghtBlockAddr + i);
        }
    }

    /**
     * Subtracts only positive right values: 7 lowers the entry by 7 and -5 leaves it unchanged.
     */
    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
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

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] -= Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    /**
     * Subtracts only negative right values, so the entry rises: -5 raises it by 5 and 7 leaves it
     * unchanged.
     */
    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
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

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] -= Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    /**
     * Overwrites lftArray[i] with the right int as a double for each right index; entries past the
     * right size keep their values.
     */
    @Override
    public void copyFrom(final IVector left, final IVector right) {

        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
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

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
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
     * Only the double form of the apply operations is supported here; the int, long and float
     * forms throw UnsupportedOperationException naming the runtime class.
     */
    @Override
    public void applyAsInt(
            IVector left,
            IVector right,
            IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(
            IVector left,
            IVector right,
            LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Fast path: one plain read of the right block and position. If validateBlock rejects them,
     * the whole call goes to slowApplyAsDouble before any entry is written.
     */
    @Override
    public void applyAsDouble(
            IVector left,
            IVector right,
            DoubleBinaryOperator operator) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            slowApplyAsDouble(left, right, operator);
            return;
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        // Each entry becomes operator(lftArray[i], rightValue); with Math::max, an entry of 2.5
        // and a right value of 4 give 4.0.
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
        }
    }

    @Override
    public void applyAsFloat(
            IVector left,
            IVector right,
            FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Starts over with a fresh size read and checkIndex call, then spins on the volatile getters
     * until validateBlock accepts the right block, as the arithmetic methods do. Being protected,
     * it can be replaced by a subclass.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        final ArrayDoubleVector lft = (ArrayDoubleVector) left;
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

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

        final double[] lftArray = lft.getUnderlying();

        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
        }
    }

    /**
     * Updates one entry. It passes the current lftArray[i] and the right int at rghtBlockAddr + i,
     * widened to double, to the operator in that order and stores the result back at index i. It
     * keeps no state, so the caller supplies an already-validated block and base offset.
     */
    public static void applyOperation(int i,
            DoubleBinaryOperator operator,
            ArrayIntegerVector rghtBlock,
            int rghtBlockAddr,
            double[] lftArray) {
        lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
    }
}
