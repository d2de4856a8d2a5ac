/*
 * Adds, subtracts, copies or combines 32-bit ints read straight from the off-heap memory of a
 * block-backed right vector into the long[] behind an ArrayLongVector, widening each int to long.
 * Every operation follows the same path: take the fence, cast both vectors, check the left vector
 * against the right vector's size, get a block and position that pass ABlockVector.validateBlock,
 * turn them into a raw address range, then walk it four ints per step and finish one int at a
 * time. applyAsLong tries the plain snapshot once and hands off to slowApplyAsLong when it fails.
 * The int, double and float apply variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} for left vector of type {@link ArrayLongVector} and
 * right vector of type {@link DirectIntegerVectorBlock}.
 *
 */
public class DirectIntegerToArrayLongVectorBinding extends AVectorBinding {

	/**
	 * Adds every right element to the left element at the same index, so left index 0 pairs with
	 * the right vector's first element; left elements at or beyond the right size are not touched.
	 */
	@Override
	public void plus(final IVector leftVector, final IVector rightVector) {
		// acquireFence may return null, which is why the finally block releases only a non-null
		// lock; the release in finally also runs when a cast, the index check or a read throws.
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			// The check runs before any memory is read or any left slot is written, so a failure
			// leaves the left array unchanged.
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			// The plain getters are tried first; the volatile getters below are used only when
			// this first snapshot fails validation.
			long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				// Spins with no retry limit or back-off, re-reading block and position together
				// until the pair validates, so the method waits here for as long as the right
				// vector stays in a state that fails the check.
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			// pos is a raw memory address handed to UNSAFE.getInt, not an array index; all later
			// offsets are byte offsets from it.
			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			// The unrolled loop reads pos, pos+4, pos+8 and pos+12 while pos is below maxUnroll,
			// so it depends on maxUnroll leaving room for four whole ints before maxPos.
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			// i counts elements, while pos counts bytes, so i moves by one for every 4 bytes of
			// pos.
			int i = 0;

			while (pos < maxUnroll) {
				// The int is sign-extended to long before the addition, so a sum that passes the
				// int range stays correct and only wraps at the long range.
				leftArray[i] += UNSAFE.getInt(pos);
				leftArray[i + 1] += UNSAFE.getInt(pos + 4);
				leftArray[i + 2] += UNSAFE.getInt(pos + 8);
				leftArray[i + 3] += UNSAFE.getInt(pos + 12);

				// For example, if maxUnroll is 16 bytes past the start and maxPos 24 bytes past
				// it, one unrolled step writes indices 0 to 3 and the tail loop below writes 4 and
				// 5.
				pos += 16;
				i += 4;
			}

			// Handles whatever the unrolled loop left, up to three ints in the example above, or
			// every element when the unrolled loop did not run.
			while (pos < maxPos) {
				leftArray[i] += UNSAFE.getInt(pos);

				pos += 4;
				i++;
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Adds only positive right values, clamping the rest to zero first.
	 */
	@Override
	public void plusPositiveValues(final IVector leftVector, final IVector rightVector) {
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				// For example, a right value of -5 becomes Math.max(0, -5) = 0 and leaves the left
				// element unchanged, while 7 adds 7.
				leftArray[i] += Math.max(0, UNSAFE.getInt(pos));
				leftArray[i + 1] += Math.max(0, UNSAFE.getInt(pos + 4));
				leftArray[i + 2] += Math.max(0, UNSAFE.getInt(pos + 8));
				leftArray[i + 3] += Math.max(0, UNSAFE.getInt(pos + 12));

				pos += 16;
				i += 4;
			}

			while (pos < maxPos) {
				leftArray[i] += Math.max(0, UNSAFE.getInt(pos));
				pos += 4;
				i++;
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Adds only negative right values, clamping the rest to zero first.
	 */
	@Override
	public void plusNegativeValues(final IVector leftVector, final IVector rightVector) {
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				// For example, 7 becomes Math.min(0, 7) = 0 and is ignored, while -3 adds -3.
				leftArray[i] += Math.min(0, UNSAFE.getInt(pos));
				leftArray[i + 1] += Math.min(0, UNSAFE.getInt(pos + 4));
				leftArray[i + 2] += Math.min(0, UNSAFE.getInt(pos + 8));
				leftArray[i + 3] += Math.min(0, UNSAFE.getInt(pos + 12));

				pos += 16;
				i += 4;
			}

			while (pos < maxPos) {
				leftArray[i] += Math.min(0, UNSAFE.getInt(pos));
				pos += 4;
				i++;
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Subtracts every right element from the matching left element, with the same snapshot and
	 * loop layout as plus.
	 */
	@Override
	public void minus(final IVector leftVector, final IVector rightVector) {
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				// Subtracting the widened int is done in long arithmetic, so it wraps only past
				// the long range.
				leftArray[i] -= UNSAFE.getInt(pos);
				leftArray[i + 1] -= UNSAFE.getInt(pos + 4);
				leftArray[i + 2] -= UNSAFE.getInt(pos + 8);
				leftArray[i + 3] -= UNSAFE.getInt(pos + 12);

				pos += 16;
				i += 4;
			}

			while (pos < maxPos) {
				leftArray[i] -= UNSAFE.getInt(pos);

				pos += 4;
				i++;
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Subtracts only positive right values; a right value of 4 subtracts 4, and -4 becomes 0 and
	 * changes nothing.
	 */
	@Override
	public void minusPositiveValues(final IVector leftVector, final IVector rightVector) {
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				leftArray[i] -= Math.max(0, UNSAFE.getInt(pos));
				leftArray[i + 1] -= Math.max(0, UNSAFE.getInt(pos + 4));
				leftArray[i + 2] -= Math.max(0, UNSAFE.getInt(pos + 8));
				leftArray[i + 3] -= Math.max(0, UNSAFE.getInt(pos + 12));

				pos += 16;
				i += 4;
			}

			while (pos < maxPos) {
				leftArray[i] -= Math.max(0, UNSAFE.getInt(pos));
				pos += 4;
				i++;
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Subtracts only negative right values, which raises the left element by their magnitude.
	 */
	@Override
	public void minusNegativeValues(final IVector leftVector, final IVector rightVector) {
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				// For example, a right value of -3 gives Math.min(0, -3) = -3, and subtracting it
				// adds 3 to the left element.
				leftArray[i] -= Math.min(0, UNSAFE.getInt(pos));
				leftArray[i + 1] -= Math.min(0, UNSAFE.getInt(pos + 4));
				leftArray[i + 2] -= Math.min(0, UNSAFE.getInt(pos + 8));
				leftArray[i + 3] -= Math.min(0, UNSAFE.getInt(pos + 12));

				pos += 16;
				i += 4;
			}

			while (pos < maxPos) {
				leftArray[i] -= Math.min(0, UNSAFE.getInt(pos));
				pos += 4;
				i++;
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Overwrites the first size() left elements with the right values; later left elements keep
	 * their old contents.
	 */
	@Override
	public void copyFrom(final IVector leftVector, final IVector rightVector) {
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				// Each int is sign-extended, so -1 is stored as the long -1, not as 4294967295.
				leftArray[i] = UNSAFE.getInt(pos);
				leftArray[i + 1] = UNSAFE.getInt(pos + 4);
				leftArray[i + 2] = UNSAFE.getInt(pos + 8);
				leftArray[i + 3] = UNSAFE.getInt(pos + 12);

				pos += 16;
				i += 4;
			}

			while (pos < maxPos) {
				leftArray[i] = UNSAFE.getInt(pos);

				pos += 4;
				i++;
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Returns false for any pair of arguments and reads neither vector.
	 */
	@Override
	public boolean equals(final IVector leftVector, final IVector rightVector) {
		return false;
	}

	/**
	 * Always throws UnsupportedOperationException, naming the runtime class; the long variant is
	 * the only apply operation done here.
	 */
	@Override
	public void applyAsInt(final IVector leftVector, final IVector rightVector, final IntBinaryOperator operator){
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Replaces each left element with operator(left, right) for the first size() elements, calling
	 * the operator once per element in index order.
	 */
	@Override
	public void applyAsLong(final IVector leftVector, final IVector rightVector, final LongBinaryOperator operator){
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			// Unlike the other operations, the snapshot here is read once with the plain getters
			// and not retried in this method.
			final DirectIntegerVectorBlock block = right.getBlock();
			final long position = right.getPosition();

			if (!ABlockVector.validateBlock(block, position)) {
				// The return skips the fast path, and the finally block still releases this
				// method's lock after slowApplyAsLong has released its own.
				slowApplyAsLong(leftVector, rightVector, operator);
				return;
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				// The left value goes in as the operator's first argument and the widened right
				// int as its second, so an operator that is not symmetric, such as subtraction,
				// computes left minus right.
				applyOperation(i, operator, pos, leftArray);
				applyOperation(i + 1, operator, pos + 4, leftArray);
				applyOperation(i + 2, operator, pos + 8, leftArray);
				applyOperation(i + 3, operator, pos + 12, leftArray);

				pos += 16;
				i += 4;
			}

			// When maxPos equals maxUnroll the unrolled loop covered every element, so no tail
			// call is made.
			if(maxPos != maxUnroll) {
				doRemains(i, operator, pos, leftArray, maxPos);
			}
		}finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Always throws UnsupportedOperationException for this pair of vector types.
	 */
	@Override
	public void applyAsDouble(final IVector leftVector, final IVector rightVector, final DoubleBinaryOperator operator){
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Always throws UnsupportedOperationException for this pair of vector types.
	 */
	@Override
	public void applyAsFloat(final IVector leftVector, final IVector rightVector, final FloatBinaryOperator operator){
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Slow way of {@link #applyAsLong(IVector, IVector, LongBinaryOperator)} when
	 * the {@link DirectIntegerVectorBlock} of rightVector is too old to
	 * be trustworthy.
	 *
	 * @param leftVector to apply the operation to
	 * @param rightVector vector parameter
	 * @param operator operation to apply
	 */
	protected void slowApplyAsLong(final IVector leftVector, final IVector rightVector, final LongBinaryOperator operator) {
		// When reached from applyAsLong this acquires the fence a second time while the caller
		// still holds its own lock, and releases only its own in the finally block below.
		final Object lock = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> right = (IBlockVector<DirectIntegerVectorBlock>) rightVector;
			final ArrayLongVector left = (ArrayLongVector) leftVector;

			final int length = right.size();
			left.checkIndex(0, length);

			DirectIntegerVectorBlock block = right.getBlock();
			long position = right.getPosition();

			// Unlike the fast path, this retries through the volatile getters until block and
			// position validate, then runs the same per-element operator loops.
			if (!ABlockVector.validateBlock(block, position)) {
				while (true) {
					block = right.getBlockVolatile();
					position = right.getPositionVolatile();
					if (ABlockVector.validateBlock(block, position)) {
						break;
					}
				}
			}

			long pos = getPos(block, position, 2);
			final long[] leftArray = left.getUnderlying();
			final long maxPos = getMaxPos(pos, length, 2);
			final long maxUnroll = getMaxUnroll(pos, length, 2, 16);

			int i = 0;

			while (pos < maxUnroll) {
				applyOperation(i, operator, pos, leftArray);
				applyOperation(i + 1, operator, pos + 4, leftArray);
				applyOperation(i + 2, operator, pos + 8, leftArray);
				applyOperation(i + 3, operator, pos + 12, leftArray);

				pos += 16;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, pos, leftArray, maxPos);
			}
		} finally {
			if(lock != null){
				releaseFence(lock);
			}
		}
	}

	/**
	 * Reads one int at the given raw address, widens it, combines it with the current long at
	 * index i and writes the result back into the same slot.
	 */
	public static void applyOperation(final int i,
									   final LongBinaryOperator operator,
									   final long rightPosition,
									   final long[] leftArray) {
		// The array access is bounds-checked by Java, but the address read is not, so the caller
		// must pass an address inside the validated block range.
		leftArray[i] = operator.applyAsLong(leftArray[i], UNSAFE.getInt(rightPosition));
	}

	/**
	 * i and pos are local copies, so advancing them here does not change the caller's variables.
	 */
	public static void doRemains(int i,
								  final LongBinaryOperator operator,
								  long pos,
								  final long[] leftArray,
								  final long maxPos) {
		// Steps 4 bytes and one index at a time until pos reaches maxPos; if pos is already at or
		// past maxPos, nothing runs.
		while (pos < maxPos) {
			applyOperation(i, operator, pos, leftArray);

			pos += 4;
			i++;
		}
	}

}
