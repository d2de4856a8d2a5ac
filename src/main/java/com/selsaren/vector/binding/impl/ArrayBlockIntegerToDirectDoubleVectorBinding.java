/*
 * Adds, subtracts or copies the elements of a right-hand integer vector into a left-hand vector of
 * doubles held in raw memory, element by element, or combines each pair through a caller-supplied
 * double operator. Each operation takes a block and position snapshot of the right vector, then of
 * the left, and checks each with ABlockVector.validateBlock. Reads from the right block go through
 * readInt at a block-relative index, and reads and writes on the left go straight to memory
 * addresses through UNSAFE. The loops process four doubles (32 bytes) per pass and then finish the
 * tail one double at a time. The int, long and float apply variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for operation from {@link ArrayIntegerVector} to {@link DirectDoubleVectorBlock}.
 */
public class ArrayBlockIntegerToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds every right element to the left element at the same index, in place. Each int is
	 * widened to double before the addition, so the int itself cannot overflow; only the double
	 * sum is subject to rounding.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		// The right size drives every loop bound below, so checkIndex on the left vector must pass
		// before any raw write is made through UNSAFE.
		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		// The right side is snapshotted before the left, and the block and position are read as a
		// pair so they can be validated together.
		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			// When the plain reads give a pair that fails validation, both values are re-read
			// through the volatile getters until a pair validates; the loop has no bound and spins
			// for as long as validation fails.
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		// The left snapshot follows the same read-then-revalidate pattern as the right, and only
		// starts once the right pair has passed.
		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		// This is the starting index inside the right block that readInt is given; the loop index
		// below is added to it, so element i of the vector is read at rightBlockAddress + i.
		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		// The result is used as an absolute memory address by UNSAFE.getDouble and putDouble; the
		// shift of 3 matches the 8-byte step between doubles used throughout.
		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		// The unrolled loop runs while leftPos is below this bound, taking 32 bytes per pass; for
		// example, with 10 elements and a bound covering two whole passes, the unrolled loop
		// handles elements 0 to 7 and the tail loop handles 8 and 9.
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		// The index counts elements on the right side, while leftPos counts bytes on the left, so
		// they advance by 4 and by 32 together in each unrolled pass.
		int index = 0;
		while (leftPos < maxUnroll) {
			// Each of the four statements reads, adds and writes one double, at byte offsets 0, 8,
			// 16 and 24 from leftPos, matching right indices index to index + 3.
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) + rightBlock.readInt(rightBlockAddress + index));
			UNSAFE.putDouble(leftPos + 8L,
					UNSAFE.getDouble(leftPos + 8L) + rightBlock.readInt(rightBlockAddress + index + 1));
			UNSAFE.putDouble(leftPos + 16L,
					UNSAFE.getDouble(leftPos + 16L) + rightBlock.readInt(rightBlockAddress + index + 2));
			UNSAFE.putDouble(leftPos + 24L,
					UNSAFE.getDouble(leftPos + 24L) + rightBlock.readInt(rightBlockAddress + index + 3));
			leftPos += 32L;
			index += 4;
		}
		// The tail loop handles whatever the unrolled loop left before maxPos, one 8-byte double
		// and one right element per pass; it does nothing when the unrolled loop already reached
		// maxPos.
		while (leftPos < maxPos) {
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) + rightBlock.readInt(rightBlockAddress + index));
			leftPos += 8L;
			index += 1;
		}

	}

	/**
	 * Adds only the positive part of each right element: Math.max(0, x) turns negatives into zero.
	 * For example, a left 1.5 with right 7 becomes 8.5, while with right -5 it stays 1.5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		while (leftPos < maxUnroll) {
			// Math.max returns an int here, which is widened to double only for the addition.
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) + Math.max(0, rightBlock.readInt(rightBlockAddress + index)));
			UNSAFE.putDouble(leftPos + 8L,
					UNSAFE.getDouble(leftPos + 8L) + Math.max(0, rightBlock.readInt(rightBlockAddress + index + 1)));
			UNSAFE.putDouble(leftPos + 16L,
					UNSAFE.getDouble(leftPos + 16L) + Math.max(0, rightBlock.readInt(rightBlockAddress + index + 2)));
			UNSAFE.putDouble(leftPos + 24L,
					UNSAFE.getDouble(leftPos + 24L) + Math.max(0, rightBlock.readInt(rightBlockAddress + index + 3)));
			leftPos += 32L;
			index += 4;
		}
		while (leftPos < maxPos) {
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) + Math.max(0,rightBlock.readInt(rightBlockAddress + index)));
			leftPos += 8L;
			index += 1;
		}

	}

	/**
	 * Adds only the negative part of each right element, so a left value can only stay the same or
	 * decrease; non-negative right values contribute zero.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		while (leftPos < maxUnroll) {
			// For example, a left 10.0 with right -3 becomes 7.0, while a right 4 maps to 0 and
			// leaves 10.0 unchanged.
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) + Math.min(0, rightBlock.readInt(rightBlockAddress + index)));
			UNSAFE.putDouble(leftPos + 8L,
					UNSAFE.getDouble(leftPos + 8L) + Math.min(0, rightBlock.readInt(rightBlockAddress + index + 1)));
			UNSAFE.putDouble(leftPos + 16L,
					UNSAFE.getDouble(leftPos + 16L) + Math.min(0, rightBlock.readInt(rightBlockAddress + index + 2)));
			UNSAFE.putDouble(leftPos + 24L,
					UNSAFE.getDouble(leftPos + 24L) + Math.min(0, rightBlock.readInt(rightBlockAddress + index + 3)));
			leftPos += 32L;
			index += 4;
		}
		while (leftPos < maxPos) {
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) + Math.min(0, rightBlock.readInt(rightBlockAddress + index)));
			leftPos += 8L;
			index += 1;
		}

	}


	/**
	 * Subtracts every right element from the left element at the same index, in place, using the
	 * same snapshot, validation and loop structure as plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		while (leftPos < maxUnroll) {
			// The int is widened to double before subtraction, so even Integer.MIN_VALUE is
			// subtracted exactly as a double and does not wrap.
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) - rightBlock.readInt(rightBlockAddress + index));
			UNSAFE.putDouble(leftPos + 8L,
					UNSAFE.getDouble(leftPos + 8L) - rightBlock.readInt(rightBlockAddress + index + 1));
			UNSAFE.putDouble(leftPos + 16L,
					UNSAFE.getDouble(leftPos + 16L) - rightBlock.readInt(rightBlockAddress + index + 2));
			UNSAFE.putDouble(leftPos + 24L,
					UNSAFE.getDouble(leftPos + 24L) - rightBlock.readInt(rightBlockAddress + index + 3));
			leftPos += 32L;
			index += 4;
		}
		while (leftPos < maxPos) {
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) - rightBlock.readInt(rightBlockAddress + index));
			leftPos += 8L;
			index += 1;
		}

	}

	/**
	 * Subtracts only the positive part of each right element, so a left value can only stay the
	 * same or decrease.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		while (leftPos < maxUnroll) {
			// For example, a left 10.0 with right 4 becomes 6.0, while with right -4 Math.max
			// gives 0 and the value stays 10.0.
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) - Math.max(0, rightBlock.readInt(rightBlockAddress + index)));
			UNSAFE.putDouble(leftPos + 8L,
					UNSAFE.getDouble(leftPos + 8L) - Math.max(0, rightBlock.readInt(rightBlockAddress + index + 1)));
			UNSAFE.putDouble(leftPos + 16L,
					UNSAFE.getDouble(leftPos + 16L) - Math.max(0, rightBlock.readInt(rightBlockAddress + index + 2)));
			UNSAFE.putDouble(leftPos + 24L,
					UNSAFE.getDouble(leftPos + 24L) - Math.max(0, rightBlock.readInt(rightBlockAddress + index + 3)));
			leftPos += 32L;
			index += 4;
		}
		while (leftPos < maxPos) {
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) - Math.max(0, rightBlock.readInt(rightBlockAddress + index)));
			leftPos += 8L;
			index += 1;
		}

	}

	/**
	 * Subtracts only the negative part of each right element, which raises the left value;
	 * non-negative right values leave it unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		while (leftPos < maxUnroll) {
			// Subtracting Math.min(0, x) adds its magnitude: a left 2.0 with right -5 computes 2.0
			// - (-5) = 7.0.
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) - Math.min(0, rightBlock.readInt(rightBlockAddress + index)));
			UNSAFE.putDouble(leftPos + 8L,
					UNSAFE.getDouble(leftPos + 8L) - Math.min(0, rightBlock.readInt(rightBlockAddress + index + 1)));
			UNSAFE.putDouble(leftPos + 16L,
					UNSAFE.getDouble(leftPos + 16L) - Math.min(0, rightBlock.readInt(rightBlockAddress + index + 2)));
			UNSAFE.putDouble(leftPos + 24L,
					UNSAFE.getDouble(leftPos + 24L) - Math.min(0, rightBlock.readInt(rightBlockAddress + index + 3)));
			leftPos += 32L;
			index += 4;
		}
		while (leftPos < maxPos) {
			UNSAFE.putDouble(leftPos,
					UNSAFE.getDouble(leftPos) - Math.min(0, rightBlock.readInt(rightBlockAddress + index)));
			leftPos += 8L;
			index += 1;
		}

	}


	/**
	 * Overwrites each of the first rightLength left elements with the right element at the same
	 * index; the previous left contents are not read.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		while (leftPos < maxUnroll) {
			// putDouble receives the int widened to double, which holds every int value exactly,
			// so the copy loses no precision.
			UNSAFE.putDouble(leftPos,
					rightBlock.readInt(rightBlockAddress + index));
			UNSAFE.putDouble(leftPos + 8L,
					rightBlock.readInt(rightBlockAddress + index + 1));
			UNSAFE.putDouble(leftPos + 16L,
					rightBlock.readInt(rightBlockAddress + index + 2));
			UNSAFE.putDouble(leftPos + 24L,
					rightBlock.readInt(rightBlockAddress + index + 3));
			leftPos += 32L;
			index += 4;
		}
		while (leftPos < maxPos) {
			UNSAFE.putDouble(leftPos,
					rightBlock.readInt(rightBlockAddress + index));
			leftPos += 8L;
			index += 1;
		}

	}



	/**
	 * Returns false for any pair of vectors, without reading either one.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * This binding supports only the double-operator variant; the int, long and float variants
	 * each throw.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the operator to each pair, with the current left double as the first argument and
	 * the right int as the second, and stores the result on the left. Unlike the other operations,
	 * this method does not retry here: if either snapshot fails validation, it hands the whole
	 * call to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			// The block is not valid
			slowApplyAsDouble(left, right, operator);
			// The fallback has already carried out the full operation from its own fresh
			// snapshots, so this call must stop here to avoid applying the operator twice.
			return;
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			// The block is not valid
			slowApplyAsDouble(left, right, operator);
			// Same hand-off as for the right side; the fallback takes both snapshots again, so the
			// right pair taken here is discarded.
			return;
		}

		// We are sure the blocks are valid
		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);
		// From this point both snapshots have passed validation, and the loops use them without
		// checking again.
		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		// Each call handles one element; passing index + k together with leftPos + 8k keeps the
		// right index and the left address in step.
		while (leftPos < maxUnroll) {
			applyOperation(index, operator, rightBlock, rightBlockAddress, leftPos);
			applyOperation(index + 1, operator, rightBlock, rightBlockAddress, leftPos + 8L);
			applyOperation(index + 2, operator, rightBlock, rightBlockAddress, leftPos + 16L);
			applyOperation(index + 3, operator, rightBlock, rightBlockAddress, leftPos + 24L);
			leftPos += 32L;
			index += 4;
		}

		// doRemains runs the same per-element tail as the other methods; this check only skips the
		// call when the unrolled bound already equals maxPos.
		if (maxPos != maxUnroll) {
			doRemains(index, operator, rightBlock, rightBlockAddress, leftPos, maxPos);
		}
	}

	/**
	 * Float operators are not supported for this pair of types.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}


	/**
	 * Fall back implementation of apply as double (see<code>applyAsDouble</code>).
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// Repeats the size read and bounds check because it is entered with only the original
		// vectors, not the snapshots already taken by the caller.
		IBlockVector<ArrayIntegerVector> rightVector = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<DirectDoubleVectorBlock> leftVector = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rightLength = rightVector.size();
		leftVector.checkIndex(0, rightLength);

		ArrayIntegerVector rightBlock = rightVector.getBlock();
		long rightPosition = rightVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			// Unlike applyAsDouble, this path waits for a valid pair by re-reading through the
			// volatile getters as many times as needed.
			do {
				rightBlock = rightVector.getBlockVolatile();
				rightPosition = rightVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		DirectDoubleVectorBlock leftBlock = leftVector.getBlock();
		long leftPosition = leftVector.getPosition();

		// Validate the blocks
		if (!ABlockVector.validateBlock(leftBlock, leftPosition)) {
			do {
				leftBlock = leftVector.getBlockVolatile();
				leftPosition = leftVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(leftBlock, leftPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		long leftPos = getPos(leftBlock, leftPosition, 3);

		final long maxPos = getMaxPos(leftPos, rightLength, 3);
		final long maxUnroll = getMaxUnroll(leftPos, rightLength, 3, 32);

		int index = 0;
		while (leftPos < maxUnroll) {
			applyOperation(index, operator, rightBlock, rightBlockAddress, leftPos);
			applyOperation(index + 1, operator, rightBlock, rightBlockAddress, leftPos + 8L);
			applyOperation(index + 2, operator, rightBlock, rightBlockAddress, leftPos + 16L);
			applyOperation(index + 3, operator, rightBlock, rightBlockAddress, leftPos + 24L);
			leftPos += 32L;
			index += 4;
		}
		if (maxPos != maxUnroll) {
			doRemains(index, operator, rightBlock, rightBlockAddress, leftPos, maxPos);
		}
	}

	/**
	 * Reads the left double at the absolute address leftPos, passes it with the right int widened
	 * to double to the operator, and writes the result back to the same address; index is relative
	 * to rightBlockAddress.
	 */
	public static void applyOperation(int index, DoubleBinaryOperator operator, ArrayIntegerVector rightBlock, int rightBlockAddress, long leftPos) {
		UNSAFE.putDouble(leftPos,
				operator.applyAsDouble(
						UNSAFE.getDouble(leftPos),
						rightBlock.readInt(rightBlockAddress + index)));
	}

	/**
	 * Finishes the elements after the unrolled part, starting at the given index and address.
	 * leftPos and index are local copies, so the caller's variables stay unchanged.
	 */
	public static void doRemains(int index, DoubleBinaryOperator operator, ArrayIntegerVector rightBlock, int rightBlockAddress, long leftPos, long maxPos) {
		// Each pass moves 8 bytes on the left and one element on the right; when leftPos already
		// equals maxPos, nothing is written.
		while (leftPos < maxPos) {
			applyOperation(index, operator, rightBlock, rightBlockAddress, leftPos);
			leftPos += 8L;
			index += 1;
		}
	}

}
