/*
 * Updates a float vector that lives in raw memory, cell by cell and in place, using the values of
 * a long-array vector as the right operand. Each operation casts both arguments to block vectors
 * and checks the left range against the right vector's size. It then obtains, for each side, a
 * block and position that validateBlock accepts. After that it walks the left side by byte
 * address, 4 bytes per float, while indexing the right block by element, four cells per pass up to
 * maxUnroll and then one per pass up to maxPos. applyAsFloat and slowApplyAsFloat share
 * applyOperation and doRemains for the per-cell work.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding from an {@link ArrayLongVector} block to a {@link DirectFloatVectorBlock}.
 */
public class ArrayBlockLongToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right long to the matching left float; how many cells are touched comes from the
	 * right vector's size, read once at the start.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// Unchecked casts: an argument that is not a block vector fails here with
		// ClassCastException, while the generic element types are erased and not checked at run
		// time.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		// The range starting at 0 and spanning the right vector's length is checked on the left
		// vector before any write, because the raw putFloat calls below do no bounds checking of
		// their own.
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// A plain read may give a block and position that validateBlock rejects; only then are
		// both re-read together through the volatile getters, repeating until a pair validates, so
		// the block and position used below belong to each other.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		// The left side is validated the same way, independently of the right side.
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		// The right block is indexed by element, so the right position is turned into the starting
		// index within rghtBlock; each read below adds i to it.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		// The left side is addressed in bytes: lftPos starts at the raw address of the first left
		// float and moves 4 bytes per cell.
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		// maxUnroll bounds the four-cell loop, which moves 16 bytes per pass, and maxPos bounds
		// the whole walk; cells between the two go through the single-cell loop.
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		while (lftPos < maxUnroll) {
			// float plus long promotes the long to float, so right values above 2^24 in magnitude
			// can round: 16777217 is added as 16777216.0f.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
			UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) + rghtBlock.readLong(rghtBlockAddr + i + 1));
			UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) + rghtBlock.readLong(rghtBlockAddr + i + 2));
			UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) + rghtBlock.readLong(rghtBlockAddr + i + 3));
			// lftPos moves 16 bytes while i moves 4 elements, so left cell k at start address plus
			// 4*k always pairs with right index k.
			lftPos += 16L;
			i += 4;
		}
		// Finishes the cells from where the unrolled loop stopped up to maxPos, one float and one
		// long at a time.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
			lftPos += 4L;
			i += 1;
		}
	}

    /**
     * Same walk as plus, but only positive right values are added: x = -7 adds 0 and leaves the
     * cell as it was, x = 7 adds 7.0f.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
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
        DirectFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 2);
        final long maxPos = getMaxPos(lftPos, rghtLen, 2);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
        int i = 0;
        while (lftPos < maxUnroll) {
            // Math.max(0, long) picks the long overload, so the clamp happens in long before the
            // result is promoted to float.
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 16L;
            i += 4;
        }
        while (lftPos < maxPos) {
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 4L;
            i += 1;
        }
    }

    /**
     * Mirror of plusPositiveValues: Math.min(0, x) keeps only negatives, so a left 2.5f with x =
     * -4 becomes -1.5f, and with x = 4 it stays 2.5f.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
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
        DirectFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 2);
        final long maxPos = getMaxPos(lftPos, rghtLen, 2);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
        int i = 0;
        while (lftPos < maxUnroll) {
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readLong((rghtBlockAddr + i))));
            UNSAFE.putFloat((lftPos + 4), UNSAFE.getFloat((lftPos + 4)) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putFloat((lftPos + 8), UNSAFE.getFloat((lftPos + 8)) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putFloat((lftPos + 12), UNSAFE.getFloat((lftPos + 12)) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 16L;
            i += 4;
        }
        while (lftPos < maxPos) {
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 4L;
            i += 1;
        }
    }

    /**
     * Subtracts each right long, promoted to float, from the matching left float; validation and
     * loop layout are the same as in plus.
     */
    @Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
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
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		while (lftPos < maxUnroll) {
			// Example: a left 10.0f with a right 3 stores 7.0f back at the same address.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
			UNSAFE.putFloat((lftPos + 4), UNSAFE.getFloat((lftPos + 4)) - rghtBlock.readLong(rghtBlockAddr + i + 1));
			UNSAFE.putFloat((lftPos + 8), UNSAFE.getFloat((lftPos + 8)) - rghtBlock.readLong(rghtBlockAddr + i + 2));
			UNSAFE.putFloat((lftPos + 12), UNSAFE.getFloat((lftPos + 12)) - rghtBlock.readLong(rghtBlockAddr + i + 3));
			lftPos += 16L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
			lftPos += 4L;
			i += 1;
		}
	}

    /**
     * Subtracts only positive right values; Math.max(0, x) turns negatives into 0, so left 5.0f
     * with x = 2 gives 3.0f, and with x = -2 it stays 5.0f.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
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
        DirectFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 2);
        final long maxPos = getMaxPos(lftPos, rghtLen, 2);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
        int i = 0;
        while (lftPos < maxUnroll) {
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            UNSAFE.putFloat((lftPos + 4), UNSAFE.getFloat((lftPos + 4)) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putFloat((lftPos + 8), UNSAFE.getFloat((lftPos + 8)) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putFloat((lftPos + 12), UNSAFE.getFloat((lftPos + 12)) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 16L;
            i += 4;
        }
        while (lftPos < maxPos) {
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 4L;
            i += 1;
        }
    }

    /**
     * Subtracts only negative right values, which raises the left cell: left 1.5f with x = -3
     * gives 4.5f, while x = 3 is clamped to 0 and leaves 1.5f.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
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
        DirectFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 2);
        final long maxPos = getMaxPos(lftPos, rghtLen, 2);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
        int i = 0;
        while (lftPos < maxUnroll) {
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            UNSAFE.putFloat((lftPos + 4), UNSAFE.getFloat((lftPos + 4)) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putFloat((lftPos + 8), UNSAFE.getFloat((lftPos + 8)) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putFloat((lftPos + 12), UNSAFE.getFloat((lftPos + 12)) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 16L;
            i += 4;
        }
        while (lftPos < maxPos) {
            UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 4L;
            i += 1;
        }
    }

    /**
     * Overwrites each left float with the matching right long converted to float; unlike the
     * arithmetic methods, the old left values are never read.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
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
        DirectFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 2);
        final long maxPos = getMaxPos(lftPos, rghtLen, 2);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
        int i = 0;
        while (lftPos < maxUnroll) {
            // putFloat takes a float, so the long is widened implicitly, with the same rounding
            // above 2^24 in magnitude as in the additions.
            UNSAFE.putFloat(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
            UNSAFE.putFloat((lftPos + 4), rghtBlock.readLong(rghtBlockAddr + i + 1));
            UNSAFE.putFloat((lftPos + 8), rghtBlock.readLong(rghtBlockAddr + i + 2));
            UNSAFE.putFloat((lftPos + 12), rghtBlock.readLong(rghtBlockAddr + i + 3));
            lftPos += 16L;
            i += 4;
        }
        while (lftPos < maxPos) {
            UNSAFE.putFloat(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
            lftPos += 4L;
            i += 1;
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Applies operator to each left float and its matching right long, storing the result in the
     * left cell. Unlike the other methods, it does not spin when a first read fails validation; it
     * hands the whole call to slowApplyAsFloat, which starts over.
     */
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Nothing has been written yet at this point, so restarting in slowApplyAsFloat
            // repeats the size read and range check without applying the operator twice to any
            // cell.
            slowApplyAsFloat(left, right, operator);
            return;
        }
        DirectFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // Also reached before any write; the right block and position read above are dropped, and
        // the slow path reads both sides again.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsFloat(left, right, operator);
            return;
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 2);
        final long maxPos = getMaxPos(lftPos, rghtLen, 2);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
        int i = 0;
        // unroll iterations in groups of four
        while (lftPos < maxUnroll) {
            // Each call reads right element rghtBlockAddr + i + k and rewrites the float at lftPos
            // + 4k, so the operator runs once per cell in index order.
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
            applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, (lftPos + 4));
            applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, (lftPos + 8));
            applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, (lftPos + 12));
            lftPos += 16L; // advance by 4 float cells in the target
            i += 4; // advance by 4 long cell in the `right` array
        }
        // if there are rem > 0 remaining iterations, `i` now points to the beginning of them
        // rem < 4 (exclusive)
        if (maxPos != maxUnroll) {
            // When maxPos equals maxUnroll, lftPos has already reached maxPos and the call would
            // do nothing; otherwise doRemains continues from the current i and lftPos.
            doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
        }
    }

    /**
     * Fallback for applyAsFloat with the same per-cell operator walk, except that a block and
     * position failing validateBlock are re-read through the volatile getters until they validate,
     * instead of handing off again.
     */
    protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // Re-reading block and position as a pair keeps the element index derived below consistent
        // with the block it is applied to.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        DirectFloatVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 2);
        final long maxPos = getMaxPos(lftPos, rghtLen, 2);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
        int i = 0;
        // unroll iterations in groups of four
        while (lftPos < maxUnroll) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
            applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, (lftPos + 4));
            applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, (lftPos + 8));
            applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, (lftPos + 12));
            lftPos += 16L; // advance by 4 float cells in the target
            i += 4; // advance by 4 long cell in the `right` array
        }
        // if there are rem > 0 remaining iterations, `i` now points to the beginning of them
        // rem < 4 (exclusive)
        if (maxPos != maxUnroll) {
            doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
        }
    }

    /**
     * Applies the given operation based on the value at the given address
     * in the given block array
     *
     * @param i            - The index of the element to read in the block array
     * @param operator     - The operator to apply with which to update the value at {@code lftPos} in the left array
     * @param rghtBlock    - The right block
     * @param rghtBlockAddr- The 'real' position within {@code rghtBlock}
     * @param lftPos       - The 'real' position within the left vector
     */
    public static void applyOperation(
            int i, FloatBinaryOperator operator,
            ArrayLongVector rghtBlock,
            int rghtBlockAddr,
            long lftPos) {
        // The current left float is the operator's first operand and the right long its second;
        // the result overwrites the same address, so each cell is read once, before its update.
        // lftPos must be a valid raw address, as nothing here checks it.
        UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), rghtBlock.readLong((rghtBlockAddr + i))));
    }

    /**
     * Performs the 'remainder' of the {@link #applyAsFloat(IVector, IVector, FloatBinaryOperator)}
     * operation
     *
     * @param i            - The index of the element to read in the block array
     * @param operator     - The operator to apply with which to update the value at {@code lftPos} in the left array
     * @param rghtBlock    - The right block
     * @param rghtBlockAddr- The 'real' position within {@code rghtBlock}
     * @param lftPos       - The 'real' position within the left vector
     * @param maxPos       - The maximum 'real' position within the left vector
     */
    public static void doRemains(
            int i, FloatBinaryOperator operator,
            ArrayLongVector rghtBlock,
            int rghtBlockAddr,
            long lftPos,
            long maxPos) {
        // Callers pass i and lftPos as the unrolled loop left them, and the two stay in step, with
        // 4 bytes and one element per pass. Example: start address p, maxPos p + 40, unrolled loop
        // ended at p + 32 with i = 8, so cells 8 and 9 are updated. If lftPos already reaches
        // maxPos, nothing runs.
        while (lftPos < maxPos) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
            lftPos += 4L;
            i++;
        }
    }
}
