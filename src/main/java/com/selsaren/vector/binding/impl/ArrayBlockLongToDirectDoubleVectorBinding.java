/*
 * Applies element-wise arithmetic in place to a left vector of doubles held in raw memory, reading
 * the right-hand operand from a long array block vector. Each operation casts both arguments to
 * their block-vector types and checks that left can take right's length from index 0. It then
 * fetches each side's block and position, right first and then left, re-reading through the
 * volatile accessors until ABlockVector.validateBlock accepts the pair. It resolves a raw left
 * address and an index into the right block and walks both in step: first four doubles per pass up
 * to maxUnroll, then one at a time up to maxPos. The add, subtract and clamped variants differ
 * only in how each right long is combined with the left double, while applyAsDouble routes each
 * element through a caller-supplied operator and hands off to slowApplyAsDouble when its single
 * validation attempt fails.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every operation here writes only into the left operand; the shown code only reads from the right
 * block. Right's size sets how many elements are touched, so left elements past that count keep
 * their values.
 */
public class ArrayBlockLongToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right long to the matching left double. The long is widened to double before the
	 * add, so values whose magnitude exceeds 2^53 can round; for example a right value of 3 added
	 * to a left 1.5 leaves 4.5.
	 */
	@Override
	public void plus(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        // The element count comes from right alone; left only has to be at least this long.
        int rghtLen = rght.size();

        // Runs before any raw write because the address-based stores below do no range checking of
        // their own, so left must already be known to cover indexes 0 up to rghtLen.
        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        // Plain reads are tried first; the pair is re-read through the volatile accessors only
        // when the validation below rejects it.
        long rghtPosition = rght.getPosition();

        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		// This loop has no exit other than a successful validation, and it re-reads block
        		// and position together on each pass so the pair it finally uses was fetched side
        		// by side.
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        // Left is resolved only after right has been validated, using the same plain-then-volatile
        // pattern.
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        // Index of the first right element inside its backing long block; each readLong below adds
        // the running counter i to it.
        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        // Converts the left block and position into a raw memory address for the first element;
        // the 3 here and in the next two calls pairs with the 8-byte stride the loops use for each
        // double.
        long lftPos = getPos(lftBlock, lftPosition, 3);
        // maxPos is the address where the tail loop stops, and maxUnroll the address where the
        // four-at-a-time loop stops.
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        // i counts elements on the right side while lftPos advances in bytes, so the two must move
        // together: 4 and 32 per unrolled pass, 1 and 8 per tail step.
        int i =0;
        // Example: if maxUnroll lies 64 bytes and maxPos 80 bytes past the start, this loop runs
        // twice, handling elements 0 to 7 and leaving i at 8, and the tail loop then handles
        // elements 8 and 9.
        while (lftPos < maxUnroll) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
            UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + rghtBlock.readLong(rghtBlockAddr + i + 1));
            UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + rghtBlock.readLong(rghtBlockAddr + i + 2));
            UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + rghtBlock.readLong(rghtBlockAddr + i + 3));
            lftPos += 32;
            i +=4;
        }

        // Finishes the elements that did not fill a group of four; it does nothing when maxUnroll
        // already equals maxPos.
        while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
            lftPos += 8;
            i++;
        }

	}

	/**
	 * Adds only the non-negative part of each right value: Math.max(0, v) turns -5 into 0 and
	 * leaves 7 as 7, so a left 2.0 stays 2.0 against -5 and becomes 9.0 against 7.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        while (lftPos < maxUnroll) {
            // Math.max works on longs here, so the clamp happens before the value is widened to
            // double.
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 32;
            i +=4;
        }

        while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 8;
            i++;
        }

	}

	/**
	 * Adds only the negative part of each right value through Math.min(0, v): against -4 a left
	 * 10.0 becomes 6.0, while any right value of 0 or more leaves left unchanged.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        while (lftPos < maxUnroll) {
            // Math.min keeps negative longs as they are and maps zero and positive values to 0,
            // which adds nothing.
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 32;
            i +=4;
        }

        while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 8;
            i++;
        }

	}

	/**
	 * Subtracts each right long, widened to double, from the matching left double; a left 5.0
	 * minus a right 8 gives -3.0.
	 */
	@Override
	public void minus(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        while (lftPos < maxUnroll) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
            UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - rghtBlock.readLong(rghtBlockAddr + i + 1));
            UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - rghtBlock.readLong(rghtBlockAddr + i + 2));
            UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - rghtBlock.readLong(rghtBlockAddr + i + 3));
            lftPos += 32;
            i +=4;
        }

        while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
            lftPos += 8;
            i++;
        }

	}

	/**
	 * Subtracts only positive right values: Math.max(0, v) maps -2 to 0, so left is unchanged, and
	 * maps 6 to 6, so a left 10.0 becomes 4.0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        while (lftPos < maxUnroll) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0,rghtBlock.readLong(rghtBlockAddr + i)));
            UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.max(0,rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.max(0,rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.max(0,rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 32;
            i +=4;
        }

        while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0,rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 8;
            i++;
        }
	}

	/**
	 * Subtracts the negative part of each right value, which raises left: with right -3, Math.min
	 * gives -3 and a left 1.0 becomes 4.0; right values of 0 or more leave left as it was.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        while (lftPos < maxUnroll) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
            UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.min(0,rghtBlock.readLong(rghtBlockAddr + i + 2)));
            UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.min(0,rghtBlock.readLong(rghtBlockAddr + i + 3)));
            lftPos += 32;
            i +=4;
        }

        while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
            lftPos += 8;
            i++;
        }

	}

	/**
	 * Overwrites each left double with the matching right long converted to double, ignoring the
	 * previous left contents; longs beyond 2^53 in magnitude can round in the conversion.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        while (lftPos < maxUnroll) {
            // putDouble takes a double, so the long read here is widened implicitly.
            UNSAFE.putDouble(lftPos,  rghtBlock.readLong(rghtBlockAddr + i));
            UNSAFE.putDouble(lftPos + 8, rghtBlock.readLong(rghtBlockAddr + i + 1));
            UNSAFE.putDouble(lftPos + 16, rghtBlock.readLong(rghtBlockAddr + i + 2));
            UNSAFE.putDouble(lftPos + 24,  rghtBlock.readLong(rghtBlockAddr + i + 3));
            lftPos += 32;
            i +=4;
        }

        while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
            lftPos += 8;
            i++;
        }

	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the double operator form is handled for this pairing; the int, long and float forms
	 * throw as soon as they are called.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

	/**
	 * Combines each left double with the matching right long through the caller's operator and
	 * stores the result back into left. Unlike the fixed operations, a failed validation does not
	 * spin here but restarts the whole call in slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        // Left has not been read yet and no element has been written, so handing off at this point
        // discards no work.
        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	slowApplyAsDouble(left, right, operator);
            return;
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        // Right was already validated, but slowApplyAsDouble reads it again, so both sides are
        // resolved anew in the same order as the fixed operations.
        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	slowApplyAsDouble(left, right, operator);
            return;
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        // Each applyOperation call handles one element, and the index offset and the byte offset
        // must stay paired: i+1 with lftPos+8, i+2 with lftPos+16, i+3 with lftPos+24.
        while (lftPos < maxUnroll) {
        	applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        	applyOperation(i+1, operator, rghtBlock, rghtBlockAddr, lftPos+8);
        	applyOperation(i+2, operator, rghtBlock, rghtBlockAddr, lftPos+16);
        	applyOperation(i+3, operator, rghtBlock, rghtBlockAddr, lftPos+24);
            lftPos += 32;
            i += 4;
        }

        // Skips the tail call when the two limits coincide; doRemains' own loop guard against
        // maxPos would also stop it from doing anything past the end.
        if (maxPos != maxUnroll) {
        	doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
        }
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ getClass().getName());
	}

    /**
     * Applies the operator after re-reading both blocks with volatile reads until they are valid.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        @SuppressWarnings("unchecked")
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        @SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

        // Nothing is carried over from applyAsDouble: the casts, the size check and the block
        // reads are all repeated here.
        int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        // Right block position and slice
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();

        // The volatile re-read loop takes the place of the early return used in applyAsDouble, so
        // this method only reaches the memory writes once both sides have passed validation.
        if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Fall back to slow mode
        	while(true) {
        		rghtBlock = rght.getBlockVolatile();
        		rghtPosition = rght.getPositionVolatile();

        		if(ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        			break;
        		}
        	}
        }

        // Left block position and slice
        DirectDoubleVectorBlock lftBlock = lft.getBlock();
        // As in the fixed operations, left is fetched only after right has passed validation.
        long lftPosition = lft.getPosition();

        if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            // Fall back to slow mode
        	while(true) {
        		lftBlock = lft.getBlockVolatile();
        		lftPosition = lft.getPositionVolatile();

        		if(ABlockVector.validateBlock(lftBlock, lftPosition)) {
        			break;
        		}
        	}
        }

        int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        long lftPos = getPos(lftBlock, lftPosition, 3);
        long maxPos = getMaxPos(lftPos, rghtLen, 3);
        long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

        int i =0;
        // Same unrolled walk as applyAsDouble: four elements per pass, with lftPos moving 32 bytes
        // and i moving 4.
        while (lftPos < maxUnroll) {
        	applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        	applyOperation(i+1, operator, rghtBlock, rghtBlockAddr, lftPos+8);
        	applyOperation(i+2, operator, rghtBlock, rghtBlockAddr, lftPos+16);
        	applyOperation(i+3, operator, rghtBlock, rghtBlockAddr, lftPos+24);
            lftPos += 32;
            i += 4;
        }

        if (maxPos != maxUnroll) {
        	doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
        }

    }

	/**
	 * Applies the operator to one element: the left double at raw address lftPos is passed first
	 * and the right long at block index rghtBlockAddr + i, widened to double, second; the result
	 * replaces the left value. For example with operator (a, b) -> a * b, a left 2.5 and a right 4
	 * store 10.0.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, ArrayLongVector rghtBlock,
			int rghtBlockAddr, long lftPos) {
		// The write goes to the same address that was read, so each element is updated in place;
		// an operator that ignores its first argument makes this behave like copyFrom.
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtBlock.readLong(rghtBlockAddr + i)));
	}

	/**
	 * Processes the tail one element at a time from lftPos up to maxPos, advancing the right index
	 * by one and the address by eight per step; callers pass the i and lftPos reached by their
	 * unrolled loop so the tail continues exactly where that loop stopped.
	 */
	public static void doRemains(int i, DoubleBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr,
			long lftPos, long maxPos) {
		// If lftPos is already at or beyond maxPos the loop runs no iterations and nothing is
		// written.
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
            lftPos += 8;
            i++;
        }
	}

}
