/*
 * Performs element-wise arithmetic, copying, comparison and custom float operations where the left
 * operand is a heap float array vector and the right operand is a block-backed vector whose floats
 * are read straight from memory addresses through UNSAFE. Each implemented operation follows the
 * same sequence: acquire a fence, cast both operands, check left against the right length, obtain
 * a block and position pair that validateBlock accepts, and turn that pair into a start address
 * with getPos. It then walks that address in 4-byte steps while indexing left from 0, writing
 * results into left's array. Most loops handle four elements per pass up to the getMaxUnroll bound
 * and then finish singly up to getMaxPos. The fence is released in a finally block whenever
 * acquireFence returned non-null, and right is only read.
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
 * Vector bindings for the cartesian product of {@link ArrayFloatVector} and
 * {@link DirectFloatVectorBlock}.
 */
public class DirectFloatToArrayFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right float to the left element at the same index, so left[k] += right[k] for k in
	 * 0..rghtLen-1; left entries past rghtLen keep their values.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plus(
			final IVector left,
			final IVector right) {
		// acquireFence may yield null, so the finally block releases only a non-null fence;
		// because the casts and the index check sit inside try, a failing cast or check still
		// releases it.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			// Runs before any element is touched; the loops below index left from 0 up to
			// rghtLen-1, so left must hold at least rghtLen floats.
			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Plain reads are tried first as the cheap path; only when validateBlock rejects the
			// pair does the loop re-read both with the volatile getters, and since the loop has no
			// bound it keeps spinning until a valid pair is seen. Both values are re-read on every
			// pass so the pair that is tested is the pair that is used.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			// The trailing 2 matches the shift in equals, where rghtLen << 2 turns a float count
			// into bytes; the 16 passed next matches the 16-byte step of the unrolled loop.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// UNROLLING * sizeof(float)
			int i = 0;
			// Each pass reads four floats at byte offsets 0, 4, 8 and 12 and updates left[i..i+3],
			// with the address and the index advancing in lockstep. If maxUnroll marks the end of
			// the last full group of four, a length of 7 gives one pass for indices 0 to 3 and
			// leaves indices 4 to 6 for the tail loop.
			while (rghtPos < maxUnroll) {
				lftArray[i] += UNSAFE.getFloat(rghtPos);
				lftArray[i + 1] += UNSAFE.getFloat(rghtPos + 4);
				lftArray[i + 2] += UNSAFE.getFloat(rghtPos + 8);
				lftArray[i + 3] += UNSAFE.getFloat(rghtPos + 12);
				rghtPos += 16;
				i += 4;
			}

			// Finishes the elements the unrolled loop did not cover, one float per 4-byte step,
			// continuing from the i the unrolled loop stopped at.
			while (rghtPos < maxPos) {
				lftArray[i++] += UNSAFE.getFloat(rghtPos);
				rghtPos += 4; // sizeof(float)
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value: max(0, x) turns -3 into 0 and keeps 2.5, so
	 * negative right entries leave left unchanged. Math.max returns NaN when x is NaN, so a NaN in
	 * right still reaches left.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// UNROLLING * sizeof(float)
			int i = 0;
			while (rghtPos < maxUnroll) {
				// The int literal 0 is widened to float, so Math.max(float, float) is the overload
				// in use.
				lftArray[i] += Math.max(0, UNSAFE.getFloat(rghtPos));
				lftArray[i + 1] += Math.max(0, UNSAFE.getFloat(rghtPos + 4));
				lftArray[i + 2] += Math.max(0, UNSAFE.getFloat(rghtPos + 8));
				lftArray[i + 3] += Math.max(0, UNSAFE.getFloat(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i++] += Math.max(0, UNSAFE.getFloat(rghtPos));
				rghtPos += 4; // sizeof(float)
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value: min(0, x) keeps -2 and turns 4 into 0. A
	 * NaN still passes through Math.min into left.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// UNROLLING * sizeof(float)
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i] += Math.min(0, UNSAFE.getFloat(rghtPos));
				lftArray[i + 1] += Math.min(0, UNSAFE.getFloat(rghtPos + 4));
				lftArray[i + 2] += Math.min(0, UNSAFE.getFloat(rghtPos + 8));
				lftArray[i + 3] += Math.min(0, UNSAFE.getFloat(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i++] += Math.min(0, UNSAFE.getFloat(rghtPos));
				rghtPos += 4; // sizeof(float)
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts each right float from the left element at the same index, using the same
	 * validation and walk as plus.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void minus(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// UNROLLING * sizeof(float)
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i] -= UNSAFE.getFloat(rghtPos);
				lftArray[i + 1] -= UNSAFE.getFloat(rghtPos + 4);
				lftArray[i + 2] -= UNSAFE.getFloat(rghtPos + 8);
				lftArray[i + 3] -= UNSAFE.getFloat(rghtPos + 12);
				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i++] -= UNSAFE.getFloat(rghtPos);
				rghtPos += 4; // sizeof(float)
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values: x = 5 lowers left by 5, while x = -5 subtracts 0 and
	 * leaves left unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// UNROLLING * sizeof(float)
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i] -= Math.max(0, UNSAFE.getFloat(rghtPos));
				lftArray[i + 1] -= Math.max(0, UNSAFE.getFloat(rghtPos + 4));
				lftArray[i + 2] -= Math.max(0, UNSAFE.getFloat(rghtPos + 8));
				lftArray[i + 3] -= Math.max(0, UNSAFE.getFloat(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i++] -= Math.max(0, UNSAFE.getFloat(rghtPos));
				rghtPos += 4; // sizeof(float)
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts only negative right values, which raises left: x = -2 gives left += 2, while x = 3
	 * subtracts 0.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// UNROLLING * sizeof(float)
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i] -= Math.min(0, UNSAFE.getFloat(rghtPos));
				lftArray[i + 1] -= Math.min(0, UNSAFE.getFloat(rghtPos + 4));
				lftArray[i + 2] -= Math.min(0, UNSAFE.getFloat(rghtPos + 8));
				lftArray[i + 3] -= Math.min(0, UNSAFE.getFloat(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i++] -= Math.min(0, UNSAFE.getFloat(rghtPos));
				rghtPos += 4; // sizeof(float)
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left[0..rghtLen-1] with the right floats; left elements past rghtLen are never
	 * written, so a longer left keeps its tail.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// UNROLLING * sizeof(float)
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i] = UNSAFE.getFloat(rghtPos);
				lftArray[i + 1] = UNSAFE.getFloat(rghtPos + 4);
				lftArray[i + 2] = UNSAFE.getFloat(rghtPos + 8);
				lftArray[i + 3] = UNSAFE.getFloat(rghtPos + 12);
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i++] = UNSAFE.getFloat(rghtPos);
				rghtPos += 4; // sizeof(float)
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Sizes must match exactly and are compared before any cast, so a size mismatch returns false
	 * without casting or reading the block.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			float[] lftArray = lft.getUnderlying();

			// Computes the end address inline without the unroll helpers. For example, 5 floats
			// span 20 bytes; the long cast makes the shift happen in long, so lengths of 2^29 and
			// above do not overflow int.
			final long maxUnroll = rghtPos + ((long) rghtLen << 2);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// Compares bit patterns rather than using ==. floatToIntBits maps every NaN to one
				// pattern, so NaN equals NaN, while 0.0f and -0.0f have different bits and count
				// as unequal. The first mismatch returns false at once, and the finally block
				// still releases the fence.
				if (Float.floatToIntBits(UNSAFE.getFloat(rghtPos)) != Float.floatToIntBits(lftArray[i])) {
					return false;
				}
				rghtPos += 4;
				i++;
			}

			// everything is the same
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only float operators are supported here: this method and the long and double variants throw
	 * UnsupportedOperationException for any arguments.
	 */
	@Override
	public void applyAsInt(final IVector left, IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Stores operator(left[k], right[k]) into left[k] for each k below rghtLen. Unlike the fixed
	 * operations, a rejected plain read does not spin here; the whole call is handed to
	 * slowApplyAsFloat and this method returns.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsFloat acquires its own fence and reads block and position again from
				// scratch; the outer fence stays held meanwhile and is released by this method's
				// finally block.
				slowApplyAsFloat(left, right, operator);
				return;
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 4, lftArray);
				applyOperation(i + 2, operator, rghtPos + 8, lftArray);
				applyOperation(i + 3, operator, rghtPos + 12, lftArray);
				rghtPos += 16;
				i += 4;
			}

			// simple un-unrolled algorithm for cleaning up the remains
			if (maxPos != maxUnroll) {
				// Skipped when maxPos equals maxUnroll, because the unrolled passes have then
				// already reached the end.
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Variant of {@link #applyAsFloat(IVector, IVector, FloatBinaryOperator)} that re-reads
	 * the block and position with volatile reads until they are valid.
	 */
	@SuppressWarnings("unchecked")
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// On this path the volatile retry loop is the only way forward, so the call waits
			// until validateBlock accepts a pair instead of delegating again.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Init positions
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			float[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 4, lftArray);
				applyOperation(i + 2, operator, rghtPos + 8, lftArray);
				applyOperation(i + 3, operator, rghtPos + 12, lftArray);
				rghtPos += 16;
				i += 4;
			}

			// simple un-unrolled algorithm for cleaning up the remains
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
	 * Passes the current left value as the first operand and the right float as the second, then
	 * stores the result back into left. With (a, b) -> a * b, left 2 and right 3 leave 6. rghtPos
	 * must be a readable float address, since UNSAFE.getFloat performs no bounds check.
	 */
	public static void applyOperation(
			final int i,
			final FloatBinaryOperator operator,
			final long rghtPos,
			final float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], UNSAFE.getFloat(rghtPos));
	}

	/**
	 * Steps rghtPos by 4 bytes and i by 1 together until rghtPos reaches maxPos, so the caller
	 * must pass the i that matches rghtPos. For example, starting at i = 4 with 12 bytes left, it
	 * updates indices 4, 5 and 6.
	 */
	public static void doRemains(
			int i,
			final FloatBinaryOperator operator,
			long rghtPos,
			final float[] lftArray,
			final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftArray);
			rghtPos += 4; // sizeof(float)
			i++;
		}
	}
}
