package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding class. Defines primitive operations among vectors of different types : the right/copied one comes from a {@link BufferLongVectorBlock},
 * and the left/accumulated one is stored in a primitive array into a {@link ArrayFloatVector} .
 * These operations differ from the {@link IVector} general methods, as they require a pair of vectors with these specific block types,
 * so they should only be called with vectors backed by such blocks.
 */
public class BufferLongToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same offset. Right values are longs and
	 * are converted to float, so magnitudes above 2^24 may round; for example, 16777217 becomes
	 * 16777216.
	 */
	@Override
	public void plus(IVector lft, IVector rght) {

		// The fence is released in the finally block, so it is released even when checkIndex or
		// the block reads throw. A null fence means there is nothing to release.
		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			// Only the first rightLength left elements are touched. With an empty right vector the
			// loop below does nothing.
			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);

			// The first read is a plain read. The volatile loop below runs only if the block and
			// position seen together do not validate, and it re-reads both until they form a
			// consistent pair.
			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					// Block and position are re-read together on every pass, because a block from
					// one read and a position from another may not match.
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			// The left vector gets the same consistency check as the right one, independently. A
			// valid right pair does not imply a valid left pair.
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			// The vector positions are longs. getBlockPosition turns each one into the int offset
			// inside its block, and the loop adds the element index to that offset.
			final int rightbaseIndex =  ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			// Each left element is updated in place with addFloat, so the operation accumulates
			// into the left vector instead of replacing it.
			for (int index = 0; index < rightLength; index++) {
				leftarr.addFloat(leftbaseIndex + index, right.readLong(rightbaseIndex + index));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive right values; negative ones contribute 0. For example, right {3, -2}
	 * added to left {1, 1} gives {4, 1}.
	 */
	@Override
	public void plusPositiveValues(IVector lft, IVector rght) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);


			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			for (int index = 0; index < rightLength; index++) {
				// Math.max with 0 clamps negatives before the long-to-float conversion.
				leftarr.addFloat(leftbaseIndex + index, Math.max(0, right.readLong(rightbaseIndex + index)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative right values; positive ones contribute 0. For example, right {3, -2}
	 * added to left {1, 1} gives {1, -1}.
	 */
	@Override
	public void plusNegativeValues(IVector lft, IVector rght) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);


			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			for (int index = 0; index < rightLength; index++) {
				leftarr.addFloat(leftbaseIndex + index, Math.min(0, right.readLong(rightbaseIndex + index)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the left element by adding its negation. For example,
	 * right {3, -2} applied to left {1, 1} gives {-2, 3}.
	 */
	@Override
	public void minus(IVector lft, IVector rght) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);

			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			for (int index = 0; index < rightLength; index++) {
				// The negation is done on the long before it is converted to float.
				leftarr.addFloat(leftbaseIndex + index, -right.readLong(rightbaseIndex + index));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts only the positive right values. For example, right {3, -2} applied to left {1, 1}
	 * gives {-2, 1}.
	 */
	@Override
	public void minusPositiveValues(IVector lft, IVector rght) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);

			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			for (int index = 0; index < rightLength; index++) {
				leftarr.addFloat(leftbaseIndex + index, -Math.max(0, right.readLong(rightbaseIndex + index)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts only the negative right values, which raises the left side. For example, right {3,
	 * -5} applied to left {1, 1} gives {1, 6}.
	 */
	@Override
	public void minusNegativeValues(IVector lft, IVector rght) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);

			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			for (int index = 0; index < rightLength; index++) {
				// -min(0, x) is 0 for non-negative x and -x otherwise, so this never lowers a left
				// value.
				leftarr.addFloat(leftbaseIndex + index, -Math.min(0, right.readLong(rightbaseIndex + index)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Overwrites the first rightLength left elements with the right values converted to float.
	 * Left elements beyond that length keep their values.
	 */
	@Override
	public void copyFrom(IVector lft, IVector rght) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);

			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			for (int index = 0; index < rightLength; index++) {
				// writeFloat replaces the value, unlike addFloat in the other operations.
				leftarr.writeFloat(leftbaseIndex + index, right.readLong(rightbaseIndex + index));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Always returns false for this pair of block types, whatever the contents.
	 */
	@Override
	public boolean equals(IVector lft, IVector rght) {

		return false;

	}

	/**
	 * Only the float variant of apply is supported for this binding; the int, long and double
	 * variants throw.
	 */
	@Override
	public void applyAsInt(IVector lft, IVector rght, IntBinaryOperator ope) {

		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());

	}

	@Override
	public void applyAsLong(IVector lft, IVector rght, LongBinaryOperator ope) {

		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());

	}

	@Override
	public void applyAsDouble(IVector lft, IVector rght, DoubleBinaryOperator ope) {

		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fast path: reads each block once with plain reads. If either block/position pair does not
	 * validate, it hands the whole operation to slowApplyAsFloat and returns without retrying
	 * here.
	 */
	@Override
	public void applyAsFloat(IVector lft, IVector rght, FloatBinaryOperator ope) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);

			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				// The fallback starts again from the original vectors, so nothing from this
				// attempt is reused. The return still goes through the finally block, which
				// releases this method's fence.
				slowApplyAsFloat(lft, rght, ope);
				return;
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => fall back to the waiting slow path
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				slowApplyAsFloat(lft, rght, ope);
				return;
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			// Elements are processed in ascending index order. Each left element is read and
			// written exactly once.
			for (int index = 0; index < rightLength; index++) {
				applyOperation(index, ope, right, rightbaseIndex, leftarr, leftbaseIndex);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Same result as applyAsFloat, but it waits with volatile re-reads until both block/position
	 * pairs validate, instead of giving up. It acquires its own fence, and that fence is released
	 * in the finally block.
	 */
	protected void slowApplyAsFloat(IVector lft, IVector rght, FloatBinaryOperator ope) {

		Object fence = acquireFence();

		try {

			final IBlockVector<BufferLongVectorBlock> rightBlockVector = (IBlockVector<BufferLongVectorBlock>) rght;
			final IBlockVector<ArrayFloatVector> leftBlockVector = (IBlockVector<ArrayFloatVector>) lft;

			final int rightLength = rightBlockVector.size();
			//check that the right flat array is smaller than the left
			leftBlockVector.checkIndex(0, rightLength);

			BufferLongVectorBlock right = rightBlockVector.getBlock();
			long rightPosition = rightBlockVector.getPosition();

			if (!ABlockVector.validateBlock(right, rightPosition)) {
				do {
					right = rightBlockVector.getBlockVolatile();
					rightPosition = rightBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(right, rightPosition));
			}

			//we know that the left array vector is bigger, and so retrieve the array once for all elements
			ArrayFloatVector leftarr = leftBlockVector.getBlock();
			long leftPosition = leftBlockVector.getPosition();

			//if the current position in the block is not valid yet => wait for a non-conflicting position to happen
			if (!ABlockVector.validateBlock(leftarr, leftPosition)) {
				do {
					leftarr = leftBlockVector.getBlockVolatile();
					leftPosition = leftBlockVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(leftarr, leftPosition));
			}

			final int rightbaseIndex = ABlockVector.getBlockPosition(rightPosition);
			final int leftbaseIndex = ABlockVector.getBlockPosition(leftPosition);

			// Uses the same per-element step as the fast path, so both paths produce identical
			// results once the blocks are valid.
			for (int index = 0; index < rightLength; index++) {
				applyOperation(index, ope, right, rightbaseIndex, leftarr, leftbaseIndex);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Applies the operator to one element of the left and right blocks and writes the result into the left block.
	 */
	public static void applyOperation(int elemIndex, final FloatBinaryOperator ope, BufferLongVectorBlock right, final int rightbaseIndex, ArrayFloatVector leftarr, final int leftbaseIndex) {
		// The operator gets the current left float first and the right long second, converted to
		// float. Its result overwrites the left element. For example, with ope = (a, b) -> a * b,
		// left 2.0 and right 3 give 6.0.
		leftarr.writeFloat(leftbaseIndex + elemIndex, ope.applyAsFloat(leftarr.readFloat(leftbaseIndex + elemIndex), right.readLong(rightbaseIndex + elemIndex)));
	}

}
