/*
 * Performs elementwise float arithmetic between two vectors whose data sits in off-heap blocks,
 * reading and writing it through UNSAFE at computed raw addresses. Each operation follows the same
 * path: take a fence from acquireFence, cast both arguments to float block vectors, check the left
 * against the right's length, settle a valid block and position for each side, turn them into
 * addresses, then walk the right's elements and write results into the left in place. The right
 * vector's size sets how many elements are touched, and left elements past that count are left
 * alone. The fence, when non-null, is released in a finally block on every exit path, including
 * early returns and exceptions.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for the case where both sides are direct float block vectors; each method casts its
 * arguments on that assumption, so an argument that is not a block vector fails at the cast before
 * any memory is touched.
 */
public class DirectFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element in place, as left[i] = left[i] +
	 * right[i] for every i below the right's size.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// Taken before anything else so the finally block can release it whatever happens below; a
		// null fence means there is nothing to release.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			// The cast is unchecked for the block type parameter, so both arguments are taken to
			// hold DirectFloatVectorBlock blocks.
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// The right's size sets the element count for the whole call, and the left is checked
			// against the range starting at 0 with that count before any raw address is computed.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			// A plain read of block and position is tried first. Only if validateBlock rejects
			// that pair does the loop re-read both through the volatile getters, spinning with no
			// pause until a pair validates. Block and position are always read as a pair so the
			// address built from them refers to one block.
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			// Same validation for the left vector, done after the right so both pairs are settled
			// before any address is derived.
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			// Addresses come from the validated block and position. The 2 is the element shift,
			// matching equals below, where rghtLen << 2 turns a float count into a byte count at 4
			// bytes per float.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			// maxPos bounds the whole walk and maxUnroll bounds the four-at-a-time part. Both are
			// measured from the right's address with the same shift, and 16 is the byte width of
			// one unrolled group.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Each pass handles the four floats at offsets 0, 4, 8 and 12 and then moves both
			// addresses on by 16 bytes. It tests only rghtPos against maxUnroll, so maxUnroll must
			// leave room for a full group. For example, if maxUnroll ends 8 floats in and maxPos
			// 10 floats in, this loop runs twice and the tail loop below runs twice.
			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + UNSAFE.getFloat(rghtPos));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + UNSAFE.getFloat(rghtPos + 4L));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + UNSAFE.getFloat(rghtPos + 8L));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + UNSAFE.getFloat(rghtPos + 12L));
				rghtPos += 16L;
				lftPos += 16L;
			}


			// Finishes the elements left over after the last full group, one float (4 bytes) at a
			// time.
			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + UNSAFE.getFloat(rghtPos));
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			// acquireFence may give null, and only a real fence is handed back.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element. Math.max(0, r) turns negatives into 0, so
	 * left 1.5 with right -2 stays 1.5, while right 3 gives 4.5. A NaN on the right still
	 * propagates, since Math.max returns NaN for it.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.max(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.max(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.max(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}


			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element through Math.min(0, r): left 1 with right
	 * -2 becomes -1, while with right 5 it stays 1.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.min(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.min(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.min(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}


			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Plain elementwise subtraction, left[i] = left[i] - right[i], with the same setup and loop
	 * shape as plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - UNSAFE.getFloat(rghtPos));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - UNSAFE.getFloat(rghtPos + 4L));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - UNSAFE.getFloat(rghtPos + 8L));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - UNSAFE.getFloat(rghtPos + 12L));
				rghtPos += 16L;
				lftPos += 16L;
			}


			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - UNSAFE.getFloat(rghtPos));
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right elements: left 10 with right 4 becomes 6, while with right -4
	 * it stays 10.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.max(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.max(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.max(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}


			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0.0f, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, r), which for a negative right element adds its magnitude: left 1 with
	 * right -2 becomes 3, while right 5 leaves it at 1.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.min(0.0f, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.min(0.0f, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.min(0.0f, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}


			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0.0f, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the left's first rghtLen floats with the right's values. The left's old values
	 * are never read; only its block and position are needed to form the target address.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(rghtPos));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(rghtPos + 4L));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(rghtPos + 8L));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(rghtPos + 12L));
				rghtPos += 16L;
				lftPos += 16L;
			}


			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(rghtPos));
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reports whether both vectors hold the same float bit pattern at every index.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Sizes are compared before the casts, so vectors of different length return false
			// without touching memory, and the finally block still releases the fence.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}


			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			// Here the bound is simply the right's start address plus its byte length. There is no
			// unrolled loop, since the walk stops at the first mismatch.
			final long maxUnroll = rghtPos + ((long) rghtLen << 2);

			// compares bit patterns, so NaN matches NaN
			while (rghtPos < maxUnroll) {
				// floatToIntBits maps every NaN to one canonical pattern, so NaNs with different
				// payloads also match, while 0.0f and -0.0f have different bits and compare
				// unequal.
				if (Float.floatToIntBits(UNSAFE.getFloat(rghtPos)) != Float.floatToIntBits(UNSAFE.getFloat (lftPos))) {
					return false;
				}
				rghtPos += 4L;
				lftPos += 4L;
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only after no differing element was found, which includes two vectors of size 0.
		return true;
	}

	/**
	 * Integer, long and double operators are not supported by this float binding. These three
	 * methods throw for every input, before any fence is taken.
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
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies a caller-supplied operator to each element pair and stores the result in the left,
	 * as left[i] = operator(left[i], right[i]).
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {

		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the arithmetic methods, this one does not wait on a block that fails the
			// first plain check; it hands the work to slowApplyAsFloat, which starts over with
			// fresh reads. The return inside try still runs the finally block, releasing this
			// method's fence after the slow path has taken and released its own.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				// Elements are applied in address order, so an operator with side effects sees
				// indices 0, 1, 2 and 3 of each group in sequence.
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4L, lftPos + 4L);
				applyOperation(operator, rghtPos + 8L, lftPos + 8L);
				applyOperation(operator, rghtPos + 12L, lftPos + 12L);
				rghtPos += 16L;
				lftPos += 16L;
			}

			// The tail helper is skipped when the unrolled loop already ended at maxPos; otherwise
			// doRemains steps through the remaining floats one by one.
			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Fallback for applyAsFloat. It re-reads the size and both blocks and, like the arithmetic
	 * methods, spins on the volatile getters until each block validates, then runs the same
	 * unrolled and tail passes.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// validate tail vector (right)
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					;
				}
			}

			// validate head vector (left)
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					;
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4L, lftPos + 4L);
				applyOperation(operator, rghtPos + 8L, lftPos + 8L);
				applyOperation(operator, rghtPos + 12L, lftPos + 12L);
				rghtPos += 16L;
				lftPos += 16L;
			}

			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}

		}
		finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the left and right floats at the given raw addresses, passes them to the operator in
	 * that order and writes the result back to the left address. An exception from the operator
	 * leaves the elements already processed updated.
	 */
	public static void applyOperation(final FloatBinaryOperator operator, final long rghtPos, final long lftPos) {
		UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), UNSAFE.getFloat(rghtPos)));
	}

	/**
	 * Steps both addresses by 4 bytes per float until rghtPos reaches maxPos. If rghtPos already
	 * equals or exceeds maxPos, nothing is applied.
	 */
	public static void doRemains(final FloatBinaryOperator operator, long rghtPos, long lftPos, final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(operator, rghtPos, lftPos);
			rghtPos += 4L;
			lftPos += 4L;
		}
	}
}
