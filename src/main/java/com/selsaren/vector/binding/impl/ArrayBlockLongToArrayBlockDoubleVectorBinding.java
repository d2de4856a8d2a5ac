/*
 * Performs element-wise arithmetic in place, with a block vector of longs on the right and a block
 * vector of doubles on the left; results go into the left vector's backing block. Each operation
 * casts both arguments and range-checks the left vector against the right vector's size. It then
 * takes a block/position pair for each side and turns each position into an offset inside its
 * block. Finally it loops over the right vector's length, combining element i of each side. Only
 * applyAsDouble among the apply variants does work; the int, long and float ones throw, and equals
 * returns false.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for {@link ArrayLongVector} to {@link ArrayDoubleVector block} vectors.
 */
public class ArrayBlockLongToArrayBlockDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds each right long, widened to double, onto the left slot at the same index. Only the
     * first size() slots of the left are touched; any further left slots keep their values.
     * Example: left [1.5, 2.0, 7.0] and right [3, -4] give left [4.5, -2.0, 7.0].
     */
    @Override
    public void plus(IVector left, IVector right) {
        // The casts check only the IBlockVector interface. If the block is not an ArrayLongVector
        // or ArrayDoubleVector, the ClassCastException is raised later, when getBlock's result is
        // assigned to a typed local.
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        // The right vector's size alone sets the iteration count, so a zero-length right vector
        // writes nothing.
        final int rghtLen = rght.size();

        // Range check on the left vector covering indexes 0 to rghtLen, made before either block
        // is fetched or any slot is written.
        lft.checkIndex(0, rghtLen);

        // Plain reads come first; the spin below runs only when validateBlock rejects this pair.
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                // Block and position are re-read together, through the volatile getters, on every
                // pass. The pair finally used therefore comes from a single retry, and the loop
                // exits only once validateBlock accepts it.
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        // The left snapshot is taken the same way, independently and after the right one is
        // settled.
        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        // getBlockPosition turns each long position into an int offset inside its block. Element i
        // of a vector lives at offset + i.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // readLong's result is widened to double when passed to addDouble. Magnitudes above
            // 2^53 round, so 2^53 + 1 is added as 2^53.
            lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    /**
     * Adds only the positive part of each right element. Negative values are clamped to zero
     * before the add, so right [5, -3] adds 5 and 0.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // The clamp is done in long arithmetic and is then widened to double.
            lftBlock.addDouble(lftBlockAddr + i, Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Adds only the negative part of each right element. Positive values become zero, so right [5,
     * -3] adds 0 and -3.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            lftBlock.addDouble(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Subtracts each right element by adding its negation.
     */
    @Override
    public void minus(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // The negation is done in long before widening. Long.MIN_VALUE negates to itself, so
            // that element is added as about -9.22e18 instead of being subtracted.
            lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    /**
     * Subtracts only the positive part. Right [5, -3] changes the left slots by -5 and 0.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // Math.max never returns a negative here, so its negation cannot overflow and each
            // change is zero or negative.
            lftBlock.addDouble(lftBlockAddr + i, -Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Subtracts only the negative part, which raises the left by each negative's magnitude. Right
     * [5, -3] changes the left slots by 0 and +3. Long.MIN_VALUE passes through Math.min and
     * negates to itself, so that slot instead falls by about 9.22e18.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            lftBlock.addDouble(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Overwrites left slots 0 to size-1 with the right values widened to double. Left slots beyond
     * that range keep their old values.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();

                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // writeDouble replaces the slot rather than accumulating into it, unlike the add-based
            // methods above.
            lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    /**
     * Returns false for any pair of arguments without reading either vector.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * Only the double operator is supported for this long-to-double pairing. The int, long and
     * float variants throw, naming the runtime class.
     */
    @Override
    public void applyAsInt(
        final IVector left,
        final IVector right,
        IntBinaryOperator operator
    ) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong(
        final IVector left,
        final IVector right,
        LongBinaryOperator operator
    ) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Applies operator(leftValue, rightValue) to each index and stores the result in the left
     * slot. Unlike the other methods, it makes a single attempt with plain reads. If validateBlock
     * rejects either side, the whole operation is handed to slowApplyAsDouble, which starts over,
     * including the range check.
     */
    @Override
    public void applyAsDouble(
            final IVector left,
            final IVector right,
            final DoubleBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Assigned only after both validations pass, so the fallback paths never compute offsets.
        final int rghtBlockAddr;
        final int lftBlockAddr;

        final ArrayLongVector rghtBlock = rght.getBlock();
        final long rghtPosition = rght.getPosition();

        // The right pair is validated before the left block is fetched, so a rejection here
        // returns without reading the left vector at all.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            slowApplyAsDouble(left, right, operator);
            return;
        }

        final ArrayDoubleVector lftBlock = lft.getBlock();
        final long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            slowApplyAsDouble(left, right, operator);
            return;
        }

        rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // Example with operator (a, b) -> a * b: a left value of 2.0 and a right value of 3
            // store 6.0 in that left slot.
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    @Override
    public void applyAsFloat(
        final IVector left,
        final IVector right,
        FloatBinaryOperator operator
    ) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * The fallback for applyAsDouble. It uses the same spin-until-valid snapshot as the arithmetic
     * methods, then runs the same per-element loop.
     */
    protected void slowApplyAsDouble(
            final IVector left,
            final IVector right,
            final DoubleBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

        final int rghtLen = rght.size();

        // The range check repeats here because this method re-fetches everything rather than
        // trusting the caller's reads.
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Cold path
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Cold path
            while (true) {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();

                if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
                    break;
                }
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Combines one element pair. It reads the current left double, passes the right long to the
     * operator, which widens it to double as a DoubleBinaryOperator argument, and writes the
     * result back at the same left offset. It does no bounds checking of its own; callers supply
     * offsets that passed validation and the left range check.
     */
    public static void applyOperation(
            int i,
            DoubleBinaryOperator operator,
            ArrayLongVector rghtBlock,
            int rghtBlockAddr,
            ArrayDoubleVector lftBlock,
            int lftBlockAddr) {
        lftBlock.writeDouble(
                lftBlockAddr + i, operator.applyAsDouble(
                        lftBlock.readDouble(lftBlockAddr + i),
                        rghtBlock.readLong(rghtBlockAddr + i)
        ));
    }

}
