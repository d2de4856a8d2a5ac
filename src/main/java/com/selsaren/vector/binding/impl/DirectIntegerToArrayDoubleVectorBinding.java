/*
 * Combines an int vector held in raw memory, reached through a block and position, with a double
 * vector backed by a Java array, and writes every result into the array side. Each operation casts
 * the right argument to an int block vector and the left to an array double vector, and
 * range-checks the left for the right's length. It then takes a block and position that
 * validateBlock accepts and turns them into a start address and end bounds. It walks four ints per
 * pass, then one at a time, so the int at byte offset 4k pairs with array slot k. Every pass runs
 * between acquireFence and releaseFence.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Low level vector capabilities
 */
public class DirectIntegerToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right int to the matching left double. The int widens exactly to double before the
	 * addition, so a right value of 7 and a left of 1.5 leave 8.5. A ClassCastException is thrown
	 * before any write if the arguments are not the expected vector kinds.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null. The finally releases only a non-null fence, and it runs
		// even when a cast or the range check throws.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			// Range check on left for rghtLen elements from index 0, done before any write. The
			// loops below write slots 0 through rghtLen - 1 with no further checks.
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain reads are tried first. Only when validateBlock rejects that pair does the
			// loop reread both through the volatile getters, retrying with no bound until a pair
			// passes.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Shift 2 is log2 of the 4-byte int width. The result is a raw address handed to
			// UNSAFE.getInt, so it must come from the validated pair.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			// The 16 matches the unrolled loop, which consumes 16 bytes (four ints) per pass.
			// Example: with 10 ints and the unroll bound at the last whole 16-byte group, the
			// first loop runs twice over 8 ints and the tail loop handles the last 2.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				lftArray[i] += UNSAFE.getInt(rghtPos);
				lftArray[i + 1] += UNSAFE.getInt(rghtPos + 4L);
				lftArray[i + 2] += UNSAFE.getInt(rghtPos + 8L);
				lftArray[i + 3] += UNSAFE.getInt(rghtPos + 12L);

				rghtPos += 16L;
				i += 4;
			}

			// Finishes the ints the unrolled loop left, one 4-byte step per slot, stopping at
			// maxPos.
			while (rghtPos < maxPos) {
				lftArray[i] += UNSAFE.getInt(rghtPos);

				rghtPos += 4L;

				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right int. Math.max(0, v) turns -3 into 0 and keeps 5,
	 * so a negative right entry leaves its left slot unchanged.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				lftArray[i] += Math.max(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] += Math.max(0, UNSAFE.getInt(rghtPos + 4L));
				lftArray[i + 2] += Math.max(0, UNSAFE.getInt(rghtPos + 8L));
				lftArray[i + 3] += Math.max(0, UNSAFE.getInt(rghtPos + 12L));

				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] += Math.max(0, UNSAFE.getInt(rghtPos));

				rghtPos += 4L;

				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part. Math.min(0, v) keeps -3 and turns 5 into 0, so each left slot
	 * can only stay the same or decrease.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				lftArray[i] += Math.min(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] += Math.min(0, UNSAFE.getInt(rghtPos + 4L));
				lftArray[i + 2] += Math.min(0, UNSAFE.getInt(rghtPos + 8L));
				lftArray[i + 3] += Math.min(0, UNSAFE.getInt(rghtPos + 12L));

				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] += Math.min(0, UNSAFE.getInt(rghtPos));

				rghtPos += 4L;

				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right int from the matching left slot. The int widens to double before
	 * subtracting, so even Integer.MIN_VALUE is taken away without int overflow.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				lftArray[i] -= UNSAFE.getInt(rghtPos);
				lftArray[i + 1] -= UNSAFE.getInt(rghtPos + 4L);
				lftArray[i + 2] -= UNSAFE.getInt(rghtPos + 8L);
				lftArray[i + 3] -= UNSAFE.getInt(rghtPos + 12L);

				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] -= UNSAFE.getInt(rghtPos);

				rghtPos += 4L;

				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values. A value of 5 lowers the left slot by 5 and -3 leaves
	 * it as is, so left never grows.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				lftArray[i] -= Math.max(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] -= Math.max(0, UNSAFE.getInt(rghtPos + 4L));
				lftArray[i + 2] -= Math.max(0, UNSAFE.getInt(rghtPos + 8L));
				lftArray[i + 3] -= Math.max(0, UNSAFE.getInt(rghtPos + 12L));

				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] -= Math.max(0, UNSAFE.getInt(rghtPos));

				rghtPos += 4L;

				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, v), so a negative right value raises the left slot by its magnitude:
	 * -3 adds 3, while 5 changes nothing. Math.min stays in int, and the widening to double
	 * happens before the subtraction.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				lftArray[i] -= Math.min(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] -= Math.min(0, UNSAFE.getInt(rghtPos + 4L));
				lftArray[i + 2] -= Math.min(0, UNSAFE.getInt(rghtPos + 8L));
				lftArray[i + 3] -= Math.min(0, UNSAFE.getInt(rghtPos + 12L));

				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] -= Math.min(0, UNSAFE.getInt(rghtPos));

				rghtPos += 4L;

				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left slots 0 through rghtLen - 1 with the right ints widened to double. Left
	 * slots past rghtLen keep their old values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				lftArray[i] = UNSAFE.getInt(rghtPos);
				lftArray[i + 1] = UNSAFE.getInt(rghtPos + 4L);
				lftArray[i + 2] = UNSAFE.getInt(rghtPos + 8L);
				lftArray[i + 3] = UNSAFE.getInt(rghtPos + 12L);

				rghtPos += 16L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] = UNSAFE.getInt(rghtPos);
				rghtPos += 4L;
				++i;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Not implemented yet
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each left slot with operator(left value, right int as double). On a failed
	 * optimistic read it does not spin here; it hands the whole call to slowApplyAsDouble and
	 * returns.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The slow path acquires its own fence and redoes the size, range check and reads.
				// This call's fence is still released by the finally after the return.
				slowApplyAsDouble(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 4L, lftArray);
				applyOperation(i + 2, operator, rghtPos + 8L, lftArray);
				applyOperation(i + 3, operator, rghtPos + 12L, lftArray);

				rghtPos += 16L;
				i += 4;
			}

			// The tail is entered only when the unroll bound falls short of the end. In the equal
			// case doRemains would find nothing to do anyway.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Used when the optimistic read has failed: re-reads the block and position with volatile
	 * reads until they are valid, then applies the operator.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// Reached from applyAsDouble, this runs while the caller's fence is held, so two fences
		// may be live at once. Each non-null one is released by its own finally, inner first.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Optimistic read
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain reads are tried again before spinning, since the pair may have become
			// valid after the caller's check.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			double[] lftArray = lft.getUnderlying();
			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 4L, lftArray);
				applyOperation(i + 2, operator, rghtPos + 8L, lftArray);
				applyOperation(i + 3, operator, rghtPos + 12L, lftArray);

				rghtPos += 16L;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads one int at raw address rghtPos and passes the current left value as the first operand
	 * and that int widened to double as the second. The result is stored back in slot i. The
	 * caller must pass an address inside the validated block; nothing here checks it.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, long rghtPos, double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], UNSAFE.getInt(rghtPos));
	}

	/**
	 * Applies the operator from rghtPos up to maxPos, advancing 4 bytes and one slot per element.
	 * i and rghtPos are local copies, so the caller's counters do not move.
	 */
	public static void doRemains(int i, DoubleBinaryOperator operator, long rghtPos, double[] lftArray, final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftArray);
			rghtPos += 4L;
			++i;
		}
	}

}
