/*
 * Applies element-wise float arithmetic in place to a left block vector whose block is a
 * DirectFloatVectorBlock, using as the right operand a block vector whose block is an
 * ArrayFloatVector. The left is accessed at raw addresses through UNSAFE, and the right through
 * readFloat. Each operation follows the same path. It casts both operands, checks the left against
 * the right's length, and takes a block and position pair from each side that passes
 * validateBlock. It then converts these into a left start address and a right element offset.
 * Finally it walks the elements four at a time, then one at a time. Integer, long and double
 * operators are rejected.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Only the left vector is written, and the right is only read. The generic block types are not
 * checked by the casts, so a wrong block class surfaces as a ClassCastException when getBlock's
 * result is assigned.
 */
public class ArrayBlockFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element, from index 0 up to the right's size.
	 * Left elements past that length are left unchanged.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		// Runs before any raw write, because the loops below write rghtLen floats of the left
		// block starting at index 0.
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		// The block and position are first read with plain reads. Only if that pair fails
		// validateBlock does the loop re-read both through the volatile accessors, repeating until
		// a pair is accepted. Both values must come from the same pass, because validation covers
		// the pair, not each value alone.
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		// The left side goes through the same snapshot-and-retry step independently, so each
		// side's pair is validated on its own.
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		// Converted once from the right's position. The right is then read at rghtBlockAddr + i,
		// where i counts elements, not bytes.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		// lftPos is a byte address that advances 4 per float. The shift argument 2 matches that
		// stride, the same shift equals uses to turn rghtLen into a byte length.
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		// The unrolled loop steps 16 bytes (four floats) and stops once lftPos reaches maxUnroll,
		// so it relies on maxUnroll being a 16-byte multiple past the start and not beyond maxPos.
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		// Example: if maxUnroll sits 32 bytes past the start for ten floats, this loop handles
		// elements 0 to 7 in two passes. The tail loop then handles elements 8 and 9. i and lftPos
		// stay in step, with i advancing by 1 for every 4 bytes.
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
			UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) + rghtBlock.readFloat(rghtBlockAddr + i + 1));
			UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) + rghtBlock.readFloat(rghtBlockAddr + i + 2));
			UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) + rghtBlock.readFloat(rghtBlockAddr + i + 3));
			lftPos += 16;
			i += 4;
		}
		// Handles whatever elements remain after the last whole group of four, one float at a
		// time.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
			lftPos += 4;
			i++;
		}
	}

	/**
	 * Adds only the positive parts of the right operand. Math.max(0f, x) turns negative elements
	 * into 0, so with left 1 and right values 3 and -2 the left becomes 4 and 1.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			// A NaN in the right element passes through Math.max and makes the left element NaN.
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) + java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			UNSAFE.putFloat(lftPos + 4,
					UNSAFE.getFloat(lftPos + 4) + java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
			UNSAFE.putFloat(lftPos + 8,
					UNSAFE.getFloat(lftPos + 8) + java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
			UNSAFE.putFloat(lftPos + 12,
					UNSAFE.getFloat(lftPos + 12) + java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
			lftPos += 16;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) + java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			lftPos += 4;
			i++;
		}
	}

	/**
	 * Adds only the negative parts of the right operand. Math.min(0f, x) turns positive elements
	 * into 0, so with left 1 and right values 3 and -2 the left becomes 1 and -1.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) + java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			UNSAFE.putFloat(lftPos + 4,
					UNSAFE.getFloat(lftPos + 4) + java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
			UNSAFE.putFloat(lftPos + 8,
					UNSAFE.getFloat(lftPos + 8) + java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
			UNSAFE.putFloat(lftPos + 12,
					UNSAFE.getFloat(lftPos + 12) + java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
			lftPos += 16;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) + java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			lftPos += 4;
			i++;
		}
	}

	/**
	 * Subtracts each right element from the matching left element, over the right's length. The
	 * validation, address setup and loop split are the same as in plus.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
			UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) - rghtBlock.readFloat(rghtBlockAddr + i + 1));
			UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) - rghtBlock.readFloat(rghtBlockAddr + i + 2));
			UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) - rghtBlock.readFloat(rghtBlockAddr + i + 3));
			lftPos += 16;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
			lftPos += 4;
			i++;
		}
	}

	/**
	 * Subtracts only the positive parts of the right operand. With left 5 and right values 2 and
	 * -3, the left becomes 3 and 5, because the -3 is clamped to 0.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) - java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			UNSAFE.putFloat(lftPos + 4,
					UNSAFE.getFloat(lftPos + 4) - java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
			UNSAFE.putFloat(lftPos + 8,
					UNSAFE.getFloat(lftPos + 8) - java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
			UNSAFE.putFloat(lftPos + 12,
					UNSAFE.getFloat(lftPos + 12) - java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
			lftPos += 16;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) - java.lang.Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			lftPos += 4;
			i++;
		}
	}

	/**
	 * Subtracts the clamped negative part, which raises the left by the magnitude of each negative
	 * right element. With left 5 and right values -2 and 4, the left becomes 7 and 5.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) - java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			UNSAFE.putFloat(lftPos + 4,
					UNSAFE.getFloat(lftPos + 4) - java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
			UNSAFE.putFloat(lftPos + 8,
					UNSAFE.getFloat(lftPos + 8) - java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
			UNSAFE.putFloat(lftPos + 12,
					UNSAFE.getFloat(lftPos + 12) - java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
			lftPos += 16;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos,
					UNSAFE.getFloat(lftPos) - java.lang.Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
			lftPos += 4;
			i++;
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right's values, without reading the old
	 * left values. Left elements beyond rghtLen keep their contents.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			UNSAFE.putFloat(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
			UNSAFE.putFloat(lftPos + 4, rghtBlock.readFloat(rghtBlockAddr + i + 1));
			UNSAFE.putFloat(lftPos + 8, rghtBlock.readFloat(rghtBlockAddr + i + 2));
			UNSAFE.putFloat(lftPos + 12, rghtBlock.readFloat(rghtBlockAddr + i + 3));
			lftPos += 16;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
			lftPos += 4;
			i++;
		}
	}

	/**
	 * Returns true only when both sizes match and every element has the same bit pattern. The loop
	 * returns false at the first mismatch.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		// The size check comes first, so vectors of different lengths return false before any cast
		// or block access.
		if (right.size() != left.size()) {
			return false;
		}
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		// No unrolling is used here. The end address is the start plus rghtLen floats of 4 bytes
		// each, so 3 elements give lftPos + 12.
		final long maxUnroll = lftPos + ((long) rghtLen << 2);
		while (lftPos < maxUnroll) {
			// floatToIntBits compares bit patterns rather than using ==. Two NaNs therefore
			// compare equal, because floatToIntBits maps every NaN to one value, while 0.0f and
			// -0.0f compare unequal.
			if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float.floatToIntBits(UNSAFE.getFloat(lftPos))) {
				return false;
			}
			lftPos += 4;
			i++;
		}
		return true;
	}


	/**
	 * Integer, long and double operators throw UnsupportedOperationException, naming the runtime
	 * class. Only applyAsFloat performs work in this binding.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies operator(leftElement, rightElement) and stores the result in the left element.
	 * Unlike the other operations, it makes one plain-read attempt per side and hands any
	 * validation failure to slowApplyAsFloat.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		final ArrayFloatVector rghtBlock = rght.getBlock();
		final long rghtPosition = rght.getPosition();
		// On a failed validation nothing has been written yet, so slowApplyAsFloat can restart the
		// whole operation from the operands, re-reading both sides.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		// Ensures the validity of the block
		final DirectFloatVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		// Reaching this check means the right pair has already passed. A left failure still falls
		// back to the slow path, which re-reads the right pair as well.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
			applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
			applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
			lftPos += 16;
			i += 4;
		}
		// doRemains is called only when a tail exists. When maxPos equals maxUnroll, the unrolled
		// loop has already covered every element.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
		}
	}

	/**
	 * Performs the same computation as applyAsFloat. The difference is that a failed validation on
	 * either side is retried through the volatile accessors until a valid block and position pair
	 * is read, so this method does not return early.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Ensures the validity of the block
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Ensures the validity of the block
		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int i = 0;
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
			applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
			applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
			lftPos += 16;
			i += 4;
		}

		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
		}
	}

	/**
	 * Updates one element: it reads the left float at lftPos and the right float at rghtBlockAddr
	 * + i, then writes operator(left, right) back to lftPos. The operator receives the left
	 * element first.
	 */
	public static void applyOperation(final int i, final FloatBinaryOperator operator, final ArrayFloatVector rghtBlock, final int rghtBlockAddr, final long lftPos) {
		UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), rghtBlock.readFloat(rghtBlockAddr + i)));
	}

	/**
	 * Processes the tail elements from lftPos up to maxPos, advancing 4 bytes and one right index
	 * per element. Its parameters are local copies, so the caller's lftPos and i do not change.
	 */
	public static void doRemains(int i, final FloatBinaryOperator operator, final ArrayFloatVector rghtBlock, final int rghtBlockAddr, long lftPos, final long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			lftPos += 4;
			i++;
		}
	}

}
