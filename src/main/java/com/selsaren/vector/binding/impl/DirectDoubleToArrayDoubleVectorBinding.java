/*
 * Combines a source vector whose doubles sit in raw memory, read through UNSAFE at computed
 * addresses, into a destination vector backed by a Java double[], element by element and in place.
 * Most operations follow the same steps: acquire a fence, cast both arguments, check the left
 * vector against the right vector's size, obtain a block/position pair that passes validateBlock,
 * turn it into a start address, then walk 8 bytes per element, four elements per step and then a
 * single-element tail. Results are written only into the left array; the right vector is only
 * read. Integer, long and float operators are rejected.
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
 * Every implemented operation casts lft to ArrayDoubleVector and rght to an IBlockVector of
 * DirectDoubleVectorBlock, so other argument types end in a ClassCastException. The right vector's
 * size sets how many elements are touched; left elements at or past that count keep their values.
 */
public class DirectDoubleToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right double into the left element with the same index, so left[i] becomes left[i]
	 * + right[i] for i below the right vector's size.
	 */
	@Override
	public void plus(IVector lft, IVector rght) {
		// The fence may be null, so the finally block releases it only when non-null; because
		// release sits in finally, it also happens when a cast, the index check or a memory read
		// throws.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			// The range starting at 0 and spanning the right vector's size is checked against the
			// left vector before anything is written.
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			// The first attempt uses the plain getters; only when that pair fails validateBlock
			// does the code switch to the volatile getters, re-reading both until a valid pair is
			// seen, with no retry limit.
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			// The shift of 3 matches the 8-byte width of a double (1 << 3 = 8), which is also the
			// per-element stride of the loops below.
			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			// maxAddress marks the end of the right vector's data, and preUnrollMax is the bound
			// below which the loop may still take a full 32-byte step of four doubles.
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			// index and rghtAddress advance together, so index always equals (rghtAddress - start)
			// / 8; for 10 elements, if preUnrollMax allows two full steps, indices 0 to 7 are done
			// here and 8 and 9 in the tail loop.
			while (rghtAddress < preUnrollMax) {
				leftData[index + 0] += UNSAFE.getDouble(rghtAddress);
				leftData[index + 1] += UNSAFE.getDouble(rghtAddress + 8);
				leftData[index + 2] += UNSAFE.getDouble(rghtAddress + 16);
				leftData[index + 3] += UNSAFE.getDouble(rghtAddress + 24);
				rghtAddress += 32;
				index += 4;
			}
			// The tail continues from the index and address where the unrolled loop stopped and
			// handles the elements that do not fill a whole group of four.
			while (rghtAddress < maxAddress) {
				leftData[index] += UNSAFE.getDouble(rghtAddress);
				rghtAddress += 8;
				index++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value, since Math.max(0, v) turns negatives into
	 * 0; for right [-2.0, 3.0] the left elements gain 0.0 and 3.0.
	 */
	@Override
	public void plusPositiveValues(IVector lft, IVector rght) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				leftData[index + 0] += Math.max(0, UNSAFE.getDouble(rghtAddress));
				leftData[index + 1] += Math.max(0, UNSAFE.getDouble(rghtAddress + 8));
				leftData[index + 2] += Math.max(0, UNSAFE.getDouble(rghtAddress + 16));
				leftData[index + 3] += Math.max(0, UNSAFE.getDouble(rghtAddress + 24));
				rghtAddress += 32;
				index += 4;
			}
			while (rghtAddress < maxAddress) {
				leftData[index] += Math.max(0, UNSAFE.getDouble(rghtAddress));
				rghtAddress += 8;
				index++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value through Math.min(0, v); for right [-2.0,
	 * 3.0] the left elements gain -2.0 and 0.0.
	 */
	@Override
	public void plusNegativeValues(IVector lft, IVector rght) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				leftData[index + 0] += Math.min(0, UNSAFE.getDouble(rghtAddress));
				leftData[index + 1] += Math.min(0, UNSAFE.getDouble(rghtAddress + 8));
				leftData[index + 2] += Math.min(0, UNSAFE.getDouble(rghtAddress + 16));
				leftData[index + 3] += Math.min(0, UNSAFE.getDouble(rghtAddress + 24));
				rghtAddress += 32;
				index += 4;
			}
			while (rghtAddress < maxAddress) {
				leftData[index] += Math.min(0, UNSAFE.getDouble(rghtAddress));
				rghtAddress += 8;
				index++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right double from the left element with the same index, with the same fence,
	 * validation and loop structure as plus.
	 */
	@Override
	public void minus(IVector lft, IVector rght) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				leftData[index + 0] -= UNSAFE.getDouble(rghtAddress);
				leftData[index + 1] -= UNSAFE.getDouble(rghtAddress + 8);
				leftData[index + 2] -= UNSAFE.getDouble(rghtAddress + 16);
				leftData[index + 3] -= UNSAFE.getDouble(rghtAddress + 24);
				rghtAddress += 32;
				index += 4;
			}
			while (rghtAddress < maxAddress) {
				leftData[index] -= UNSAFE.getDouble(rghtAddress);
				rghtAddress += 8;
				index++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values; with left 5.0, a right value of 3.0 gives 2.0 while
	 * -3.0 leaves 5.0 unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector lft, IVector rght) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				leftData[index + 0] -= Math.max(0, UNSAFE.getDouble(rghtAddress));
				leftData[index + 1] -= Math.max(0, UNSAFE.getDouble(rghtAddress + 8));
				leftData[index + 2] -= Math.max(0, UNSAFE.getDouble(rghtAddress + 16));
				leftData[index + 3] -= Math.max(0, UNSAFE.getDouble(rghtAddress + 24));
				rghtAddress += 32;
				index += 4;
			}
			while (rghtAddress < maxAddress) {
				leftData[index] -= Math.max(0, UNSAFE.getDouble(rghtAddress));
				rghtAddress += 8;
				index++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting Math.min(0, v) raises the left value by the size of each negative right value;
	 * with left 5.0, a right value of -2.0 gives 7.0 while 4.0 leaves 5.0 unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector lft, IVector rght) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				leftData[index + 0] -= Math.min(0, UNSAFE.getDouble(rghtAddress));
				leftData[index + 1] -= Math.min(0, UNSAFE.getDouble(rghtAddress + 8));
				leftData[index + 2] -= Math.min(0, UNSAFE.getDouble(rghtAddress + 16));
				leftData[index + 3] -= Math.min(0, UNSAFE.getDouble(rghtAddress + 24));
				rghtAddress += 32;
				index += 4;
			}
			while (rghtAddress < maxAddress) {
				leftData[index] -= Math.min(0, UNSAFE.getDouble(rghtAddress));
				rghtAddress += 8;
				index++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rght.size() left elements with the right values; any further left
	 * elements keep their previous contents.
	 */
	@Override
	public void copyFrom(IVector lft, IVector rght) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				leftData[index + 0] = UNSAFE.getDouble(rghtAddress);
				leftData[index + 1] = UNSAFE.getDouble(rghtAddress + 8);
				leftData[index + 2] = UNSAFE.getDouble(rghtAddress + 16);
				leftData[index + 3] = UNSAFE.getDouble(rghtAddress + 24);
				rghtAddress += 32;
				index += 4;
			}
			while (rghtAddress < maxAddress) {
				leftData[index] = UNSAFE.getDouble(rghtAddress);
				rghtAddress += 8;
				index++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true only when both sizes match and every element pair has identical bits; the fence
	 * is released on every return path through finally.
	 */
	@Override
	public boolean equals(IVector lft, IVector rght) {
		final Object fence = acquireFence();
		try {
			// The size check runs before the casts, so vectors of different size return false
			// without being cast.
			if (rght.size() != lft.size()) {
				return false;
			}
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			// The end address is computed inline and there is no unrolled loop, because the walk
			// stops at the first mismatch.
			final long maxAddress = rghtAddress + ((long) rghtLength << 3);
			int index = 0;
			while (rghtAddress < maxAddress) {
				// Comparing doubleToLongBits treats NaN as equal to a NaN with the same bits, and
				// treats 0.0 and -0.0 as different.
				if (Double.doubleToLongBits(UNSAFE.getDouble(rghtAddress)) != Double.doubleToLongBits(leftData[index])) {
					return false;
				}
				rghtAddress += 8;
				index++;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only DoubleBinaryOperator is supported; this and the long and float variants always throw
	 * UnsupportedOperationException.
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
	 * Calls operator.applyAsDouble(left[i], right[i]) for each element and stores the result back
	 * into left[i].
	 */
	@Override
	public void applyAsDouble(IVector lft, IVector rght, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			// On an invalid first read the whole call is handed to slowApplyAsDouble, which
			// repeats the casts, index check and fence from the start; the return keeps the fast
			// path from reading through the invalid pair.
			if (!ABlockVector.validateBlock(block, position)) {
				slowApplyAsDouble(lft, rght, operator);
				return;
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				applyOperation(index, operator, rghtAddress, leftData);
				applyOperation(index + 1, operator, rghtAddress + 8, leftData);
				applyOperation(index + 2, operator, rghtAddress + 16, leftData);
				applyOperation(index + 3, operator, rghtAddress + 24, leftData);
				rghtAddress += 32;
				index += 4;
			}
			// The tail step is skipped when the unrolled loop already reached maxAddress.
			if (maxAddress != preUnrollMax) {
				doRemains(index, operator, rghtAddress, leftData, maxAddress);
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
	 * Same work as applyAsDouble, but when the plain read fails validation it retries with the
	 * volatile getters until the pair is valid instead of giving up.
	 */
	protected void slowApplyAsDouble(IVector lft, IVector rght, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> rghtVector = (IBlockVector<DirectDoubleVectorBlock>) rght;
			final ArrayDoubleVector leftVector = (ArrayDoubleVector) lft;

			final int rghtLength = rghtVector.size();
			leftVector.checkIndex(0, rghtLength);

			DirectDoubleVectorBlock block = rghtVector.getBlock();
			long position = rghtVector.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = rghtVector.getBlockVolatile();
					position = rghtVector.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long rghtAddress = getPos(block, position, 3);

			final double[] leftData = leftVector.getUnderlying();
			final long maxAddress = getMaxPos(rghtAddress, rghtLength, 3);
			final long preUnrollMax = getMaxUnroll(rghtAddress, rghtLength, 3, 32);
			int index = 0;
			while (rghtAddress < preUnrollMax) {
				applyOperation(index, operator, rghtAddress, leftData);
				applyOperation(index + 1, operator, rghtAddress + 8, leftData);
				applyOperation(index + 2, operator, rghtAddress + 16, leftData);
				applyOperation(index + 3, operator, rghtAddress + 24, leftData);
				rghtAddress += 32;
				index += 4;
			}
			if (maxAddress != preUnrollMax) {
				doRemains(index, operator, rghtAddress, leftData, maxAddress);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The operator receives the left value first and the right value second; with (a, b) -> a * b,
	 * left 2.0 and right 3.0 store 6.0 into left[index].
	 */
	public static void applyOperation(int index, DoubleBinaryOperator operator, long rghtAddress, double[] leftData) {
		leftData[index] = operator.applyAsDouble(leftData[index], UNSAFE.getDouble(rghtAddress));
	}

	/**
	 * Applies the operator one element at a time, from the given index and address until the
	 * address reaches maxAddress; the caller must pass an index that matches the address, as the
	 * unrolled loops do when they stop.
	 */
	public static void doRemains(int index, DoubleBinaryOperator operator, long rghtAddress, double[] leftData,
			long maxAddress) {
		while (rghtAddress < maxAddress) {
			applyOperation(index, operator, rghtAddress, leftData);
			rghtAddress += 8;
			index++;
		}
	}

}
