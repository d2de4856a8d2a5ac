package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * This class provides bindings between {@link DirectFloatVectorBlock} and {@link
 * DirectDoubleVectorBlock}.
 */
@SuppressWarnings("restriction")
public class DirectFloatToDirectDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence is taken before anything else so that the finally block always releases it,
		// even when checkIndex below throws. A null fence means none was taken, and nothing is
		// released.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// First try the plain reads of block and position. Only when they fail validation does
			// the loop switch to the volatile reads, so the common case avoids their cost. The
			// loop spins with no limit until a valid pair is seen.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// The left block is fetched only after the right one is valid, so both loops must
			// finish before any raw memory is touched.
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			// Both bounds come from the right side only. The left is only checked to hold rghtLen
			// elements, so its length never drives the loop.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			// The unrolled bound covers whole groups of four floats (16 bytes). For example, with
			// rghtLen 10 two passes handle 8 elements and the tail loop handles the last 2.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// Each float is widened to double before the add. The widening is exact, so only
				// the double addition rounds.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + (double) (UNSAFE.getFloat(rghtPos)));
				UNSAFE.putDouble(lftPos + 8L,
						UNSAFE.getDouble(lftPos + 8L) + (double) (UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putDouble(lftPos + 16L,
						UNSAFE.getDouble(lftPos + 16L) + (double) (UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putDouble(lftPos + 24L,
						UNSAFE.getDouble(lftPos + 24L) + (double) (UNSAFE.getFloat(rghtPos + 12L)));
				// The right pointer moves 16 bytes (four floats) while the left moves 32 bytes
				// (four doubles). The two strides must stay in this 1:2 ratio.
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Loop
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + (double) (UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// Math.max with 0.0F drops negative values and turns -0.0F into 0.0F. A NaN
				// element still passes through and makes the sum NaN.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0.0F, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putDouble(
						lftPos + 8L,
						UNSAFE.getDouble(lftPos + 8L)
								+ Math.max(0.0F, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putDouble(
						lftPos + 16L,
						UNSAFE.getDouble(lftPos + 16L)
								+ Math.max(0.0F, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putDouble(
						lftPos + 24L,
						UNSAFE.getDouble(lftPos + 24L)
								+ Math.max(0.0F, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Loop
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0.0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// Math.min with 0.0F keeps only negative values and -0.0F. Positive values add
				// nothing, and a NaN element still makes the sum NaN.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0.0F, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putDouble(
						lftPos + 8L,
						UNSAFE.getDouble(lftPos + 8L)
								+ Math.min(0.0F, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putDouble(
						lftPos + 16L,
						UNSAFE.getDouble(lftPos + 16L)
								+ Math.min(0.0F, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putDouble(
						lftPos + 24L,
						UNSAFE.getDouble(lftPos + 24L)
								+ Math.min(0.0F, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Loop
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0.0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// Subtracts the widened right value from the left element in place. The right
				// vector is only read.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - (double) (UNSAFE.getFloat(rghtPos)));
				UNSAFE.putDouble(lftPos + 8L,
						UNSAFE.getDouble(lftPos + 8L) - (double) (UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putDouble(lftPos + 16L,
						UNSAFE.getDouble(lftPos + 16L) - (double) (UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putDouble(lftPos + 24L,
						UNSAFE.getDouble(lftPos + 24L) - (double) (UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Loop
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - (double) (UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// Only positive right values are subtracted. Negative ones are clamped to 0.0F and
				// leave the left element unchanged.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0.0F, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putDouble(
						lftPos + 8L,
						UNSAFE.getDouble(lftPos + 8L)
								- Math.max(0.0F, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putDouble(
						lftPos + 16L,
						UNSAFE.getDouble(lftPos + 16L)
								- Math.max(0.0F, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putDouble(
						lftPos + 24L,
						UNSAFE.getDouble(lftPos + 24L)
								- Math.max(0.0F, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Loop
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0.0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// Only negative right values are subtracted, so the left element can only grow.
				// Positive right values are clamped to 0.0F.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0.0F, UNSAFE.getFloat(rghtPos)));
				UNSAFE.putDouble(
						lftPos + 8L,
						UNSAFE.getDouble(lftPos + 8L)
								- Math.min(0.0F, UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putDouble(
						lftPos + 16L,
						UNSAFE.getDouble(lftPos + 16L)
								- Math.min(0.0F, UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putDouble(
						lftPos + 24L,
						UNSAFE.getDouble(lftPos + 24L)
								- Math.min(0.0F, UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Loop
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0.0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// Overwrites the left element with the widened float without reading it. Left
				// elements beyond rghtLen are not written.
				UNSAFE.putDouble(lftPos, (double) (UNSAFE.getFloat(rghtPos)));
				UNSAFE.putDouble(lftPos + 8L, (double) (UNSAFE.getFloat(rghtPos + 4L)));
				UNSAFE.putDouble(lftPos + 16L, (double) (UNSAFE.getFloat(rghtPos + 8L)));
				UNSAFE.putDouble(lftPos + 24L, (double) (UNSAFE.getFloat(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Loop
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, (double) (UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the other operations, this method does not spin here. It hands the whole call
			// to slowApplyAsDouble, which takes its own fence while this one is still held. The
			// return still runs the finally block, so this fence is released too.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, fall back to the slow path
				slowApplyAsDouble(left, right, operator);
				return;
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// If the right block was valid but the left was not, the slow path restarts from
			// scratch. It fetches and validates both blocks again.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				// The operator is called once per element through applyOperation. Each call reads
				// the current left double and writes back the result.
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4L, lftPos + 8L);
				applyOperation(operator, rghtPos + 8L, lftPos + 16L);
				applyOperation(operator, rghtPos + 12L, lftPos + 24L);
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Remains
			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slow path of {@link #applyAsDouble}: waits until both blocks are valid before applying the
	 * operator to every element.
	 *
	 * @param left
	 *            The left vector.
	 * @param right
	 *            The right vector.
	 * @param operator
	 *            The operator.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		// Has the same structure as applyAsDouble, but spins on the volatile reads until both
		// blocks are valid instead of falling back.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();

			// Check that the left vector can hold all the values of the right one
			lft.checkIndex(0, rghtLen);

			// Fetch the first vector block
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// block is invalid or in transition, ensure
				// visibility and attempt again
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Set up pointers and data for processing
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			// Loop unrolled
			while (rghtPos < maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4L, lftPos + 8L);
				applyOperation(operator, rghtPos + 8L, lftPos + 16L);
				applyOperation(operator, rghtPos + 12L, lftPos + 24L);
				rghtPos += 16L;
				lftPos += 32L;
			}
			// Remains
			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Performs an operation on a single element of the vectors.
	 *
	 * @param operator
	 *            The operator to use.
	 * @param fromElement
	 *            The element to read from, in position format.
	 * @param toElement
	 *            The element to write to, in position format.
	 */
	public static void applyOperation(DoubleBinaryOperator operator, long fromElement, long toElement) {
		// The left element is the operator's first argument and the right float, widened, is its
		// second. Operators that are not commutative depend on this order. The result replaces the
		// left element.
		UNSAFE.putDouble(
				toElement,
				operator.applyAsDouble(UNSAFE.getDouble(toElement), (UNSAFE.getFloat(fromElement))));
	}

	/**
	 * Performs an operation on all the remaining elements that couldn't fit into an unrolled loop.
	 *
	 * @param operator
	 *            The operator to use.
	 * @param fromPointer
	 *            The pointer in the source followed by {@link #applyAsDouble}.
	 * @param toPointer
	 *            The pointer in the destination followed by {@link #applyAsDouble}.
	 * @param maxPos
	 *            The end position.
	 */
	public static void doRemains(DoubleBinaryOperator operator, long fromPointer, long toPointer, long maxPos) {
		// The strides of 4 and 8 bytes assume a float source and a double destination. maxPos
		// bounds the source pointer only.
		while (fromPointer < maxPos) {
			applyOperation(operator, fromPointer, toPointer);
			fromPointer += 4L;
			toPointer += 8L;
		}
	}

}
