/*
 * Applies element-wise arithmetic in place, reading from a block-backed integer vector (right) and
 * writing into a block-backed double vector (left). Each operation checks the left vector against
 * the right's length and takes a block/position pair for each side. It tries plain getters first,
 * then loops on the volatile getters until ABlockVector.validateBlock accepts the pair. It then
 * turns each position into a block offset and walks the right's length, writing only into the left
 * block. applyAsDouble tries one plain read of each pair and hands off to slowApplyAsDouble, which
 * retries, if either pair fails validation. Both paths share applyOperation as the per-element
 * step.
 */
package com.selsaren.vector.binding.impl;

import static java.lang.Math.max;
import static java.lang.Math.min;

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
 * Left must hold ArrayDoubleVector blocks and right ArrayIntegerVector blocks; a vector of another
 * kind fails with ClassCastException, either at the IBlockVector cast or where getBlock's result
 * is assigned to the typed local.
 */
public class ArrayBlockIntegerToArrayBlockDoubleVectorBinding extends AVectorBinding {

    @Override
    public void plus(IVector left, IVector right) {

        // The right vector is only read; every write in these methods goes to the left vector's
        // block.
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        // The left vector is checked against the range from 0 to the right's length before any
        // block is fetched, since the loop below indexes the left block by the right's length.
        lft.checkIndex(0, rghtLen);

        // Plain reads are tried first; the volatile loop below runs only when this pair fails
        // validation.
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                // Block and position are re-read together on each pass, so the pair that leaves
                // the loop is one that validateBlock accepted as a unit.
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        // The left side is resolved in the same way, after the right side has a valid pair.
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        // Offsets come from the validated local snapshots. The loop uses only these locals, so a
        // later change to either vector's block is not seen partway through.
        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        // Iterates over the right's length only: left elements past that length are left as they
        // were, and an empty right vector writes nothing.
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // The int is clamped at 0 before it is widened to double, so negative entries
            // contribute exactly zero.
            lftBlock.addDouble(lftBlockAddr + i, max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }

    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // min(0, x) keeps negatives and turns positives into 0 before the add.
            lftBlock.addDouble(lftBlockAddr + i, min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }

    }

    @Override
    public void minus(IVector left, IVector right) {
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // The negation is applied to the int, and the result is widened for addDouble.
            lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
        }

    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // The value is clamped first and negated second, so a negative right entry adds -0.0,
            // which leaves the left value unchanged.
            lftBlock.addDouble(lftBlockAddr + i, -max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }

    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // -min(0, x) is the magnitude of a negative x and 0 otherwise.
            lftBlock.addDouble(lftBlockAddr + i, -min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {

        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // writeDouble replaces the left value instead of accumulating, and any int is exactly
            // representable as a double.
            lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // Fast path: one plain read of each pair. If either fails validation, the whole operation
        // is delegated to slowApplyAsDouble without any element written here, so no element is
        // processed twice.
        if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            ArrayDoubleVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
                int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
                for (int i = 0; i < rghtLen; i++) {
                    // The same per-element step is used by the slow path, so both paths give the
                    // same results.
                    applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
                }
            } else {
                // changing vector or getting data
                slowApplyAsDouble(left, right, operator);
            }
        } else {
            // changing vector or getting data
            slowApplyAsDouble(left, right, operator);
        }
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Starts over from the vectors themselves, so the cast, the index check and the right-side
     * read are repeated. It then spins on the volatile getters until each pair validates, as the
     * arithmetic methods above do.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
        IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // changing vector or getting data
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // changing vector or getting data
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Shared per-element step: it reads the current left double, widens the right int, applies the
     * operator and writes back to the same left offset. For example, (a, b) -> a * b with left 2.5
     * and right 3 stores 7.5.
     */
    public static void applyOperation(final int i, final DoubleBinaryOperator operator, final ArrayIntegerVector rghtBlock,
            final int rghtBlockAddr, final ArrayDoubleVector lftBlock, final int lftBlockAddr) {
        // The left value is the operator's first argument and the right value the second, which
        // matters for non-commutative operators: (a, b) -> a - b with left 10.0 and right 4 stores
        // 6.0.
        lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
    }

}
