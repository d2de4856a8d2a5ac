/*
 * Applies element-wise operations from a block vector of longs (right) into a block vector of
 * floats (left), changing only left. Every operation casts both arguments, checks left against
 * right's size, and reads each vector's block and position. If a pair fails validation, it reads
 * volatile copies again until one passes. It then turns each position into a block offset and
 * loops over right's elements, adding, overwriting or combining through an operator. Float
 * operators have a fast path that falls back to a retrying slow path; int, long and double
 * operators throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Pairs a left float block vector with a right long block vector; every method assumes that order
 * of arguments.
 */
public class ArrayBlockLongToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element; left elements past right's size are
	 * left untouched.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The generic casts are unchecked, so a vector with a different block type only fails when
		// getBlock's result is assigned to the typed local below.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		// Right's size alone sets the loop length, and this check on left runs before any read or
		// write, so if it rejects the range, left has not yet been changed.
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		// The plain reads are the fast path; if that block/position pair does not validate, this
		// loop keeps reading the volatile getters until a pair passes, with no limit or pause.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		// Left is validated the same way but separately from right, after right's pair has already
		// been settled.
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		// Converts each long position into an int offset inside its block; element i of each
		// vector sits at offset + i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive parts of right.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Clamping at zero turns negatives into no-ops, so right value -3 adds 0 and 5 adds 5.
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative parts of right.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Clamping positives to zero means right value 5 adds 0 and -3 adds -3.
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts right from left by adding the negated value.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Negation happens in long arithmetic before the value reaches addFloat, so
			// Long.MIN_VALUE stays Long.MIN_VALUE instead of becoming positive.
			lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive parts of right.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Right value 5 adds -5, and right value -3 gives max 0 and adds nothing.
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only the negative parts of right, which raises left.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Right value -3 gives min -3, negated to +3 and added; positives give 0.
			// Long.MIN_VALUE overflows on negation and stays negative.
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites instead of accumulating, using the same validation and offsets as the add
	 * variants.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			// Only the first rghtLen left elements are replaced; any left elements after them keep
			// their values.
			lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Returns false whatever the arguments, including when both refer to the same vector.
		return false;
	}

	/**
	 * Only applyAsFloat is supported for this pairing; each of the other three operator types
	 * throws.
	 */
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Combines each left float with the matching right long through the operator and stores the
	 * result in left.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		// Unlike the other methods, a failed first validation does not spin here; it restarts the
		// whole operation in slowApplyAsFloat, which repeats the casts, the size check and the
		// reads.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// Reaching this point means right validated, but the slow path still reads and validates
		// right again from scratch.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Protected so a subclass can change the fallback; it performs the same loop as the fast path
	 * but waits, by rereading volatile state, until both pairs validate.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()))
				;
		}

		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile()))
				;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Starts only after both pairs have validated, so every element is handled with one
		// consistent block and offset per vector.
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Public and static so that other code holding already-validated blocks and offsets can apply
	 * one element step directly; the offsets must already be block-relative, as returned by
	 * getBlockPosition.
	 */
	public static void applyOperation(int i, final FloatBinaryOperator operator, ArrayLongVector rghtBlock,
			final int rghtBlockAddr, ArrayFloatVector lftBlock, final int lftBlockAddr) {
		// Reads the current left value, passes it and right's long to the operator, and writes the
		// result back in place; with (a, b) -> a * b, left 2.0 and right 3 give 6.0.
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i),
				rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
