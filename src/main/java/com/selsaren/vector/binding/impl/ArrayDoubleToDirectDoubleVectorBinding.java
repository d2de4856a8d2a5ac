/*
 * Adds, subtracts, copies, compares or combines a plain heap double array (the right operand) into
 * a block-backed double vector (the left operand), writing through raw memory addresses. Each
 * operation casts its operands and asks the left vector for a bounds check. It then takes the left
 * block and position, re-reading them with volatile reads until ABlockVector.validateBlock accepts
 * the pair. It turns that pair into a start address with getPos and walks 8 bytes per element. A
 * four-wide unrolled loop runs up to maxUnroll and a one-element loop finishes up to maxPos, with
 * the right array indexed in step by i.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding used when the left vector is a block vector of DirectDoubleVectorBlock and the right is
 * an ArrayDoubleVector; every mutating method changes only the left side, and the right array is
 * only read.
 */
public class ArrayDoubleToDirectDoubleVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector left, IVector right) {
		// Both casts throw ClassCastException if the operands are not of the expected types, so
		// the pairing of types is a precondition of every method here.
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		// Asks the left vector to check the range 0 to rghtLen before any raw access, because the
		// loops below write rghtLen doubles through Unsafe with no further bounds checks.
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The block and position are first read with plain reads; only if validateBlock rejects
		// that pair does the loop below spin on volatile re-reads until it gets a pair it accepts,
		// so the address below comes from one accepted pair.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		// The shift 3 reflects 8-byte doubles; lftPos is the address of element 0, and the loops
		// advance it by 8 per element while i advances by 1, so address and array index stay
		// aligned.
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// Each pass handles four elements at offsets 0, 8, 16 and 24 and then moves 32 bytes; any
		// elements past maxUnroll are left to the single-step loop that follows.
		while (lftPos < maxUnroll) {
			// Unroll by 4
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
			UNSAFE.putDouble(lftPos + 8, UNSAFE
					.getDouble(lftPos + 8) + rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 16, UNSAFE
					.getDouble(lftPos + 16) + rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 24, UNSAFE
					.getDouble(lftPos + 24) + rghtArray[i + 3]);
			lftPos += 32;
			i += 4;
		}

		// Finishes the elements the unrolled loop did not cover, one 8-byte slot at a time,
		// stopping at maxPos.
		while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
			lftPos += 8;
			i += 1;
        }
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// Same spin on volatile reads as in plus, so a stale block and position are never used for
		// the writes below.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// Math.max(0, x) turns negative right entries into 0, so only positive entries are added:
		// left 5 with right -3 stays 5, with right 2 it becomes 7; a NaN entry still passes
		// through Math.max and makes the sum NaN.
		while (lftPos < maxUnroll) {
			// Unroll by 4
			UNSAFE.putDouble(
                lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putDouble(
                lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putDouble(
                lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putDouble(
                lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.max(0, rghtArray[i + 3]));
			lftPos += 32;
			i += 4;
		}

		while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
        }
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// Math.min(0, x) keeps only negative right entries: left 5 with right -3 becomes 2, with
		// right 2 it stays 5.
		while (lftPos < maxUnroll) {
			// Unroll by 4
			UNSAFE.putDouble(
                lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putDouble(
                lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putDouble(
                lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putDouble(
                lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.min(0, rghtArray[i + 3]));
			lftPos += 32;
			i += 4;
		}

		while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
        }
	}

	@Override
	public void minus(IVector left, IVector right) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// Plain element-wise subtraction, left[i] = left[i] - right[i], with the same four-wide
		// unroll and tail as plus.
		while (lftPos < maxUnroll) {
			// Unroll by 4
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
			UNSAFE.putDouble(
                lftPos + 8, UNSAFE.getDouble(lftPos + 8) - rghtArray[i + 1]);
			UNSAFE.putDouble(
                lftPos + 16, UNSAFE.getDouble(lftPos + 16) - rghtArray[i + 2]);
			UNSAFE.putDouble(
                lftPos + 24, UNSAFE.getDouble(lftPos + 24) - rghtArray[i + 3]);
			lftPos += 32;
			i += 4;
		}

		while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
			lftPos += 8;
			i += 1;
        }
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// Only positive right entries are subtracted: left 5 with right 2 becomes 3, with right -3
		// it stays 5.
		while (lftPos < maxUnroll) {
			// Unroll by 4
			UNSAFE.putDouble(
                lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putDouble(
                lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putDouble(
                lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putDouble(
                lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.max(0, rghtArray[i + 3]));
			lftPos += 32;
			i += 4;
		}

		while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
        }
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// Subtracting Math.min(0, x) means negative entries raise the left value: left 5 with
		// right -3 becomes 8, while right 2 leaves it at 5.
		while (lftPos < maxUnroll) {
			// Unroll by 4
			UNSAFE.putDouble(
                lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putDouble(
                lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.min(0, rghtArray[i + 1]));
			UNSAFE.putDouble(
                lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.min(0, rghtArray[i + 2]));
			UNSAFE.putDouble(
                lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.min(0, rghtArray[i + 3]));
			lftPos += 32;
			i += 4;
		}

		while (lftPos < maxPos) {
            UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
        }
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// Overwrites the left values with the right array without reading them, so the earlier
		// left contents of this range are lost.
		while (lftPos < maxUnroll) {
			// Unroll by 4
			UNSAFE.putDouble(lftPos, rghtArray[i]);
			UNSAFE.putDouble(lftPos + 8, rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 16, rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 24, rghtArray[i + 3]);
			lftPos += 32;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, rghtArray[i]);
			lftPos += 8;
			i += 1;
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared before the casts, so vectors of different size return false even when
		// the right operand is not an ArrayDoubleVector.
		if (right.size() != left.size()) {
			return false;
		}
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		// The end address is computed directly here: for 10 elements, maxPos is the start plus 10
		// << 3 = 80 bytes. The long cast keeps the shift from overflowing int for very large
		// lengths.
		long maxPos = lftPos + ((long) rghtLen << 3);
		int i = 0;

		while (lftPos < maxPos) {
			// Comparing raw bit patterns makes NaN equal to a NaN with the same bits and makes 0.0
			// differ from -0.0, unlike the == operator; the first mismatch returns false at once.
			if (Double.doubleToLongBits(rghtArray[i]) != Double
					.doubleToLongBits(UNSAFE.getDouble(lftPos))) {
				return false;
			}
			lftPos += 8;
			i += 1;
		}
		return true;
	}
	
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// The int, long and float variants are not supported by this binding and always throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass()
				.getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass()
				.getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// Instead of spinning inline, a rejected block and position hand the whole operation to
		// slowApplyAsDouble. That method repeats the casts and bounds check, then spins on
		// volatile reads, so no element has been changed before the hand-off.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		// The operator is called once per element, in index order, with the left value as its
		// first argument and the right value as its second.
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 8);
			applyOperation(i + 2, operator, rghtArray, lftPos + 16);
			applyOperation(i + 3, operator, rghtArray, lftPos + 24);
			lftPos += 32;
			i += 4;
		}

		// When the two bounds match, there are no leftover elements for doRemains.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector rightInput, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass()
				.getName());
	}

	/**
	 * Fallback path for applyAsDouble; it reads the block and position again with plain reads and
	 * only then spins on volatile reads until validateBlock accepts a pair.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		ArrayDoubleVector rght = (ArrayDoubleVector) right;
		@SuppressWarnings("unchecked")
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		double[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;

		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 8);
			applyOperation(i + 2, operator, rghtArray, lftPos + 16);
			applyOperation(i + 3, operator, rghtArray, lftPos + 24);
			lftPos += 32;
			i += 4;
		}

		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}
	
	/**
	 * Reads the double at address lftPos, applies operator(leftValue, rghtArray[i]) and stores the
	 * result at the same address; the caller must pass an address and index that refer to the same
	 * element.
	 */
	static public void applyOperation(int i, DoubleBinaryOperator operator, double[] rghtArray, long lftPos) {
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtArray[i]));
	}
	
	/**
	 * Applies the operator one element at a time from lftPos up to maxPos; if lftPos is already at
	 * or past maxPos nothing is written.
	 */
	static public void doRemains(int i, DoubleBinaryOperator operator, double[] rghtArray, long lftPos, long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtArray, lftPos);
			lftPos += 8;
			i += 1;
		}
	}
	
}
