package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for operations between {@link ArrayDoubleVector} as left and
 * {@link DirectLongVectorBlock} as right.
 */
public class DirectLongToArrayDoubleVectorBinding extends AVectorBinding {



	@Override
	public void plus(IVector left, IVector right) {
		// The fence may be null, in which case nothing is released in the finally block; when it
		// is not null it is released even if a cast or the index check throws.
		final Object fence = acquireFence();
		try {

			// The right vector must be a block vector over a DirectLongVectorBlock and the left an
			// ArrayDoubleVector; any other type fails here with a ClassCastException before
			// anything is written.
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			// The left array must hold at least as many elements as the right vector, because the
			// loops below index it up to rghtLen - 1 without any further check.
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The plain getters are read first; only if the block and position fail validation are
			// they re-read through the volatile getters, repeating until a consistent pair is
			// seen, so no element is read from a stale block.
			if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The shift of 3 is log2 of the 8-byte long, so element k of the right block sits at
			// rghtPos + 8*k; every read below steps by 8L for that reason.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// The array index i advances by one for each 8-byte step of rghtPos, so the two stay
			// in lockstep; the unrolled loop handles four elements per 32 bytes and the tail loop
			// finishes the rest, e.g. 10 elements give two unrolled passes and two single steps.
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Each long is widened to double before the addition, so values beyond 2^53 in
				// magnitude may lose precision.
				lftArray[i] += UNSAFE.getLong(rghtPos);
				lftArray[i + 1] += UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] += UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] += UNSAFE.getLong(rghtPos + 24L);

				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] += UNSAFE.getLong(rghtPos);

				rghtPos += 8L;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// Negative right values count as zero here, so only the positive part of each
				// element is added.
				lftArray[i] += Math.max(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] += Math.max(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] += Math.max(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] += Math.max(0L, UNSAFE.getLong(rghtPos + 24L));

				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] += Math.max(0L, UNSAFE.getLong(rghtPos));

				rghtPos += 8L;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// Positive right values count as zero here, so only the negative part of each
				// element is added.
				lftArray[i] += Math.min(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] += Math.min(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] += Math.min(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] += Math.min(0L, UNSAFE.getLong(rghtPos + 24L));

				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] += Math.min(0L, UNSAFE.getLong(rghtPos));

				rghtPos += 8L;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i] -= UNSAFE.getLong(rghtPos);
				lftArray[i + 1] -= UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] -= UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] -= UNSAFE.getLong(rghtPos + 24L);

				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] -= UNSAFE.getLong(rghtPos);

				rghtPos += 8L;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// Only the positive part of each right element is subtracted; negatives leave the
				// left value unchanged.
				lftArray[i] -= Math.max(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] -= Math.max(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] -= Math.max(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] -= Math.max(0L, UNSAFE.getLong(rghtPos + 24L));

				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] -= Math.max(0L, UNSAFE.getLong(rghtPos));

				rghtPos += 8L;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// Only the negative part of each right element is subtracted, which raises the
				// left value; positives leave it unchanged.
				lftArray[i] -= Math.min(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] -= Math.min(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] -= Math.min(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] -= Math.min(0L, UNSAFE.getLong(rghtPos + 24L));

				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] -= Math.min(0L, UNSAFE.getLong(rghtPos));

				rghtPos += 8L;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
                // Overwrites the left elements rather than accumulating; left entries past rghtLen
                // are left as they were.
                lftArray[i] = (double) UNSAFE.getLong(rghtPos);
                lftArray[i + 1] = (double) UNSAFE.getLong(rghtPos + 8L);
                lftArray[i + 2] = (double) UNSAFE.getLong(rghtPos + 16L);
                lftArray[i + 3] = (double) UNSAFE.getLong(rghtPos + 24L);

				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftArray[i] = (double) UNSAFE.getLong(rghtPos);

				rghtPos += 8L;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Always answers false for this pair of vector types, whatever their contents.
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// Unlike the other operations, an invalid first read is not retried here; the work is
			// handed to slowApplyAsDouble, which takes its own fence and retries with the volatile
			// getters, and this method returns without touching the array.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 8L, lftArray);
				applyOperation(i + 2, operator, rghtPos + 16L, lftArray);
				applyOperation(i + 3, operator, rghtPos + 24L, lftArray);

				rghtPos += 32L;
				i += 4;
			}

			// When the length is a multiple of four, maxPos equals maxUnroll and the unrolled loop
			// has already covered every element, so the tail is skipped.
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
	public void applyAsFloat(final IVector left, final IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}
	/**
	 * Same as applyAsDouble but always retries the volatile read until the block validates, so it
	 * never falls back further.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				//do while : recheck while we are under the loop condition
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);

			final double[] lftArray = lft.getUnderlying();

			// Bound to know when to stop loop iteration
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);

			// Bound to know when to stop loop unrolling
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 8L, lftArray);
				applyOperation(i + 2, operator, rghtPos + 16L, lftArray);
				applyOperation(i + 3, operator, rghtPos + 24L, lftArray);

				rghtPos += 32L;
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
	 * Applies the operator to the left element at index i and the long read at rghtPos,
	 * storing the result back in the left array.
	 * @param i int
	 * @param operator DoubleBinaryOperator
	 * @param rghtPos long
	 * @param lftArray double[]
	 */
	public static void applyOperation(final int i,final DoubleBinaryOperator operator,final long rghtPos,final double[] lftArray) {
				// The operator receives the left value first and the right long, widened to
				// double, second; its result replaces the left element.
				lftArray[i] = operator.applyAsDouble(lftArray[i], UNSAFE.getLong(rghtPos));
	}

	/**
	 * Applies the operator to the remaining elements, one by one, until maxPos is reached.
	 * @param i int
	 * @param operator DoubleBinaryOperator
	 * @param rghtPos long
	 * @param lftArray double[]
	 * @param maxPos long
	 */
	public static void doRemains(int i,final DoubleBinaryOperator operator,long rghtPos,final double[] lftArray,final long maxPos) {
		// i and rghtPos are local copies, so advancing them here does not change the caller's
		// counters.
		while (rghtPos < maxPos) {
			applyOperation(i,operator,rghtPos,lftArray);
			rghtPos += 8L;
			i += 1;
		}
	}



}
