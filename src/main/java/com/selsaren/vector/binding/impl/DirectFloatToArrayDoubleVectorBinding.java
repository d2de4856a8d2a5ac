/*
 * Combines values from a float vector read through raw memory addresses into an ArrayDoubleVector,
 * element by element and in place. Each operation casts its operands, acquires a fence from
 * AVectorBinding, checks the left vector's index range, and finds a block and position that pass
 * ABlockVector.validateBlock. It turns these into an address and reads floats through UNSAFE four
 * at a time, then one at a time for the rest. Each float is widened to double and written into the
 * left's backing array at the matching index. The fence is released in a finally block, so it is
 * returned even when a cast, check or operator throws.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The left operand must be an ArrayDoubleVector and the right an IBlockVector over
 * DirectFloatVectorBlock. Other types fail at the casts at the start of each method.
 */
public class DirectFloatToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null, so the release in the finally block is guarded. The fence
		// is held for the whole read of right's memory.
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			// This check runs before the block is read or any element is written. The loops below
			// index left's array from 0 up to rghtLen - 1 only after left has been checked against
			// that range.
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getters are tried first. If that block and position do not validate
			// together, both are re-read through the volatile getters until validateBlock accepts
			// a pair, so the address is built from two values checked together. The loop has no
			// limit and keeps spinning while validation fails.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// rghtPos is a raw memory address read by UNSAFE.getFloat and advanced 4 bytes per
			// float. The same 2 is passed to both bounds below.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

			// maxPos bounds the tail loop and maxUnroll bounds the four-wide loop, both as
			// addresses. For example, if maxUnroll lies 32 bytes and maxPos 40 bytes past rghtPos,
			// two unrolled passes fill indexes 0 to 7 and the tail fills 8 and 9.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;

			// Each pass reads floats at offsets 0, 4, 8 and 12, widens each to double and adds it.
			// It then moves the address 16 bytes and the index 4, which keeps i equal to the
			// number of floats read so far.
			while (rghtPos < maxUnroll) {
				lftArray[i] += UNSAFE.getFloat(rghtPos);
				lftArray[i + 1] += UNSAFE.getFloat(rghtPos + 4);
				lftArray[i + 2] += UNSAFE.getFloat(rghtPos + 8);
				lftArray[i + 3] += UNSAFE.getFloat(rghtPos + 12);

				rghtPos += 16;
				i += 4;
			}

			// Picks up the elements after the last full group of four, one float per step, until
			// maxPos.
			while (rghtPos < maxPos) {
				lftArray[i] += UNSAFE.getFloat(rghtPos);

				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value, because Math.max(0, x) turns negatives into
	 * 0. Left 2.0 with right -3 stays 2.0, and with right 1.5 it becomes 3.5. A NaN passes through
	 * Math.max and makes the sum NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;

			while (rghtPos < maxUnroll) {
				lftArray[i] += Math.max(0, UNSAFE.getFloat(rghtPos));
				lftArray[i + 1] += Math.max(0, UNSAFE.getFloat(rghtPos + 4));
				lftArray[i + 2] += Math.max(0, UNSAFE.getFloat(rghtPos + 8));
				lftArray[i + 3] += Math.max(0, UNSAFE.getFloat(rghtPos + 12));

				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] += Math.max(0, UNSAFE.getFloat(rghtPos));

				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part, because Math.min(0, x) zeroes positives. Left 2.0 with right -3
	 * becomes -1.0, and with right 5 it stays 2.0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();


			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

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
				lftArray[i] += Math.min(0, UNSAFE.getFloat(rghtPos));

				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each widened float from the matching double and otherwise follows the same steps
	 * as plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final double[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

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
				lftArray[i] -= UNSAFE.getFloat(rghtPos);

				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values. Left 5.0 with right 3 becomes 2.0, and with right -3
	 * it stays 5.0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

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
				lftArray[i] -= Math.max(0, UNSAFE.getFloat(rghtPos));

				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, x), so a negative right value raises left. Left 5.0 with right -2
	 * becomes 7.0, while a positive right value leaves it unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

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
				lftArray[i] -= Math.min(0, UNSAFE.getFloat(rghtPos));

				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left's first rghtLen elements with the widened floats. Elements at index rghtLen
	 * and above are not written.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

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
				lftArray[i] = UNSAFE.getFloat(rghtPos);

				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the double-valued apply is implemented for this pair. The int, long and float variants
	 * throw UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Unlike the other operations, this one does not spin when the first block and position fail
	 * validation. It hands the whole call to slowApplyAsDouble, which re-reads them through the
	 * volatile getters.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The return inside try still runs the finally block, so this call's fence is released
			// after the slow path finishes.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				this.slowApplyAsDouble(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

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

			// When the two bounds are equal, the unrolled loop has already left rghtPos at or past
			// maxPos, so the tail call is skipped.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Repeats the steps of applyAsDouble but waits for a valid block and position with the
	 * volatile retry loop. It acquires and releases its own fence, and it is reached from
	 * applyAsDouble while that call still holds its fence.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = AVectorBinding.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// After checking index
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			final double[] lftArray = lft.getUnderlying();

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

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			}
		} finally {
			if (fence != null) {
				AVectorBinding.releaseFence(fence);
			}
		}
	}

	/**
	 * Passes the current double in left as the first argument and the float at rghtPos, widened to
	 * double, as the second. It then stores the operator's result back at index i. For example,
	 * with (a, b) -> a - b, left 4.0 and right 1.5 give 2.5.
	 */
	public static void applyOperation(int i, final DoubleBinaryOperator operator, long rghtPos, final double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], UNSAFE.getFloat(rghtPos));
	}

	/**
	 * Walks the remaining addresses 4 bytes and one index at a time. i and rghtPos are local
	 * copies, so the caller's counters are not advanced.
	 */
	public static void doRemains(int i, final DoubleBinaryOperator operator, long rghtPos, final double[] lftArray, final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftArray);

			rghtPos += 4;
			i += 1;
		}
	}
}
