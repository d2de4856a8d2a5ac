/*
 * Combines a block-backed long vector whose blocks are array vectors (the right operand) into one
 * whose blocks are buffer blocks (the left operand), element by element and in place. Every
 * operation follows the same path: cast both operands, call checkIndex on left with right's
 * length, obtain a block and position for each side that ABlockVector.validateBlock accepts, turn
 * each position into an in-block offset with getBlockPosition, then loop over right's length. Only
 * left is written; right is only read. applyAsLong tries the plain getters once and hands off to
 * slowApplyAsLong if either pair fails validation. The int, double and float variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a left operand whose blocks are BufferLongVectorBlock and a right operand whose
 * blocks are ArrayLongVector. Swapping the operands makes the casts in each method fail.
 */
public class ArrayBlockLongToBufferLongVectorBinding extends AVectorBinding {

    /**
     * Adds right[i] into left[i] through addLong for i in [0, right.size()). Left elements past
     * right's length keep their values, and an empty right writes nothing.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // The generic parameter is erased, so this cast only checks for IBlockVector. A right
        // operand with the wrong block type fails later, at the assignment from getBlock(), with a
        // ClassCastException.
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

        // Right's size bounds every loop below, so left may be longer than right but is only
        // touched up to this length.
        final int rghtLen = rght.size();
        // Runs before any block is read, so a left operand that rejects the range 0..rghtLen fails
        // before anything is written.
        lft.checkIndex(0, rghtLen);

        // The plain getters are tried first. The volatile getters are used only when validateBlock
        // rejects the pair, and they are retried until a matching block and position are seen. The
        // retry loop has no bound and spins for as long as validation keeps failing.
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        // Same plain-then-volatile read for the destination. It happens after the source is
        // settled, so the two pairs are read independently of each other.
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        // Turns the long position into the int offset inside the block. Element i of each vector
        // is then found at offset + i within its block.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // addLong accumulates into the existing left value, unlike the writeLong used by
            // copyFrom.
            lftBlock.addLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    /**
     * Adds only the positive part of each right element. For right = {5, -3, 0}, Math.max clamps
     * the values to {5, 0, 0}, so left[1] and left[2] are unchanged.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // Math.max(0, v) with the int literal 0 is resolved as the long overload, because v is
            // a long.
            lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Adds only the negative part of each right element. For right = {5, -3}, Math.min gives {0,
     * -3}, so left[0] stays the same and left[1] drops by 3.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Subtracts by adding the negated right element, so left[i] += -right[i].
     */
    @Override
    public void minus(IVector left, IVector right) {
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            // In Java, negating Long.MIN_VALUE yields Long.MIN_VALUE, so for that element this
            // line adds Long.MIN_VALUE instead of subtracting it.
            lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    /**
     * Subtracts only the positive part. For right = {5, -3}, the added values are -max(0,5) = -5
     * and -max(0,-3) = 0, so left[0] drops by 5 and left[1] is unchanged.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Subtracts only the negative part. For right = {-4, 7}, -min(0,-4) = 4 is added to left[0],
     * and -min(0,7) = 0 leaves left[1] unchanged.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    /**
     * Overwrites left[0..rghtLen) with right's values using writeLong. Left elements beyond
     * right's length are left as they were.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; ++i) {
            lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    /**
     * Compares both vectors element by element and changes neither.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        // The sizes are compared first, so vectors of different lengths return false without any
        // block being read. This also means the later checkIndex runs only when the lengths match.
        if (right.size() != left.size()) {
            return false;
        }

        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        // Returns at the first mismatching offset. When both sizes are 0 the loop never runs and
        // the method returns true.
        for (int i = 0; i < rghtLen; ++i) {
            if (rghtBlock.readLong(rghtBlockAddr + i) != lftBlock.readLong(lftBlockAddr + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Integer operators are rejected for this long-to-long pairing, and no element is touched.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName() );
    }

    /**
     * Applies left[i] = operator(left[i], right[i]) over right's length. Unlike the other methods,
     * it makes only one plain read per side before deciding how to proceed.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // When the plain read of right does not validate, the whole operation is handed to
        // slowApplyAsLong instead of retrying here. No element has been written at this point.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            slowApplyAsLong(left, right, operator);
            return;
        }

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // Also delegates when only left fails. slowApplyAsLong then re-reads both sides and calls
        // checkIndex again, so the work already done on right is repeated.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsLong(left, right, operator);
            return;
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        // Each element's update is delegated to applyOperation, the same helper the slow path
        // uses, so both paths produce identical results.
        for (int i = 0; i < rghtLen; ++i) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Protects against data races in {@link ArrayBlockLongToBufferLongVectorBinding#applyAsLong(IVector, IVector, LongBinaryOperator)}
     * @param left Accumulated data
     * @param right Vector combined into the accumulated data
     * @param operator Binary operator
     */
    protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        // Same cast, checkIndex and plain-then-volatile retry sequence as plus. It runs from
        // scratch, independently of whatever applyAsLong read before delegating.
        IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;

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

        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while(!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        // Runs only after both pairs have validated, so the loop uses a consistent block and
        // offset for each side.
        for (int i = 0; i < rghtLen; ++i) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Reads left first and right second, and passes them to the operator in that order before
     * writing the result back to left. For example, with (a, b) -> a - b, left 10 and right 3,
     * left becomes 7. It is public and static and does no range checks, so any caller must supply
     * offsets that are valid for both blocks.
     */
    public static void applyOperation(int i, LongBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr, BufferLongVectorBlock lftBlock, int lftBlockAddr) {
        lftBlock.writeLong(
            lftBlockAddr + i,
            operator.applyAsLong(
                lftBlock.readLong(lftBlockAddr + i),
                rghtBlock.readLong(rghtBlockAddr + i)
            )
        );
    }

    /**
     * Double operators are not supported for long blocks. The call throws before reading either
     * operand.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName() );
    }

    /**
     * Float operators are rejected the same way, and neither vector is read or written.
     */
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName() );
    }
}
