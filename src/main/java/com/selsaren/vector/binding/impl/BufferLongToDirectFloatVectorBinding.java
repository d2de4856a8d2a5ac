/*
 * Adds, subtracts, copies or combines through a float operator the elements of a long-valued right
 * vector into a float-valued left vector in place, writing straight to the left block's memory
 * through UNSAFE. Each operation takes the same path: take a fence, read right's size, check left
 * over that range, get a validated block and position for right and then for left, turn those into
 * a start element index on the right and a start address on the left, then walk four elements per
 * pass and finish the tail one at a time. Each long is converted to float by Java's widening rules
 * during the arithmetic, so large values can round. A non-null fence is released in a finally
 * block.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding that applies the following matrix:
 *
 * <pre>
 *         | right: buffer long / left:direct float |
 *    _____|________________________________________|
 *
 * plus   |                float                   |
 * minus  |                float                   |
 *        |                                       |
 *        | plusPositiveValues => float            |
 * custom | plusNegativeValues => float            |
 * functs | minusPositiveValues => float           |
 *        | minusNegativeValues => float           |
 *        |                                       |
 * custom | applyAsFloat => float                  |
 *</pre>
 *
 * For each operation the left vector is in-place modified.
 *
 * The left vector must implement {@link IBlockVector} and have {@link DirectFloatVectorBlock}.
 * The right vector object must implement {@link IBlockVector} and have {@link BufferLongVectorBlock}.
 * When accessed for computation, blocks without a valid version are re-read until a valid one is obtained.
 *
 */
public class BufferLongToDirectFloatVectorBinding extends AVectorBinding {


	/**
	 * Adds each right long to the matching left float. The float + long expression promotes the
	 * long to float before adding, so left 1.5 plus right 2 stores 3.5.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence may be null. The finally block releases it only when it is non-null, and runs
		// even if a cast, the index check or a read throws.
		final Object fence = acquireFence();
		try {
			// Unchecked generic casts: a vector of another kind fails with ClassCastException here
			// or when its block is assigned below, before any memory is written.
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			// Runs before any write, so whatever check left applies to the range of rghtLen
			// elements starting at 0 happens before memory is touched. The element count always
			// follows right's size.
			lft.checkIndex(0, rghtLen);

			// Fast read of block and position. The pair is used only if validateBlock accepts it;
			// otherwise both are re-read together through the volatile getters until a pair
			// validates. The loop has no bound, so it spins for as long as validation keeps
			// failing.
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			// Left is resolved only after right, with the same read-then-spin pattern.
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			// Right is addressed by element: rghtBlockAddr is the start index within the block,
			// and i is the offset from it, advancing by one per element.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			// Left is addressed in raw bytes. The 2 passed here matches 4-byte floats and the +4
			// steps below, and lftPos is the address of the first element to update.
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// maxPos is derived from right's length, so the walk covers exactly rghtLen left
			// floats.
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			// maxUnroll bounds the four-at-a-time loop, which uses 16 bytes per pass. Each pass
			// reads right elements i to i+3 and updates the floats at byte offsets 0, 4, 8 and 12.
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
				UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) + rghtBlock.readLong(rghtBlockAddr + i + 1));
				UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) + rghtBlock.readLong(rghtBlockAddr + i + 2));
				UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) + rghtBlock.readLong(rghtBlockAddr + i + 3));
				lftPos += 16;
				i += 4;
			}

			// The tail loop continues from wherever the unrolled loop stopped. For example, after
			// two unrolled passes lftPos is 32 bytes past the start and i is 8, so the next read
			// is right element 8 into the float at offset 32.
			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
				lftPos += 4;
				i += 1;
			}
		} finally {
			// A null fence is never passed to releaseFence.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as plus, but each right value first goes through Math.max(0, v), so negatives add
	 * nothing: left 1.5 with right -3 stays 1.5, and with right 2 it becomes 3.5.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

			while (lftPos < maxUnroll) {
				// Math.max resolves to the long overload because 0 widens to long, so the clipping
				// happens on the exact long before it is promoted to float.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
				lftPos += 16;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value through Math.min(0, v): left 1.5 with right
	 * -3 becomes -1.5, and with right 2 it stays 1.5.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

			while (lftPos < maxUnroll) {
				// Math.min(0, v) passes a negative value through unchanged and turns any positive
				// value into 0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
				lftPos += 16;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right long from the matching left float, with the same float promotion as
	 * plus: left 10 minus right 4 stores 6.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);


			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
				UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) - rghtBlock.readLong(rghtBlockAddr + i + 1));
				UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) - rghtBlock.readLong(rghtBlockAddr + i + 2));
				UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) - rghtBlock.readLong(rghtBlockAddr + i + 3));
				lftPos += 16;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
				lftPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values: left 10 with right 4 becomes 6, and with right -4 it
	 * stays 10 because max(0, -4) is 0.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);


			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
				lftPos += 16;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, v), so a negative right value raises the left by its magnitude and a
	 * positive one leaves it alone: left 10 with right -4 becomes 14, and with right 4 it stays
	 * 10.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);


			while (lftPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
				UNSAFE.putFloat(lftPos + 4, UNSAFE.getFloat(lftPos + 4) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 1)));
				UNSAFE.putFloat(lftPos + 8, UNSAFE.getFloat(lftPos + 8) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 2)));
				UNSAFE.putFloat(lftPos + 12, UNSAFE.getFloat(lftPos + 12) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i + 3)));
				lftPos += 16;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites each left float with the right long widened to float, and never reads the old
	 * left value. Longs above 2^24 in magnitude may round; for example, 16777217 is stored as
	 * 16777216.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);


			while (lftPos < maxUnroll) {
				// putFloat takes a float, so the long from readLong is widened implicitly at this
				// call.
				UNSAFE.putFloat(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
				UNSAFE.putFloat(lftPos + 4, rghtBlock.readLong(rghtBlockAddr + i + 1));
				UNSAFE.putFloat(lftPos + 8, rghtBlock.readLong(rghtBlockAddr + i + 2));
				UNSAFE.putFloat(lftPos + 12, rghtBlock.readLong(rghtBlockAddr + i + 3));
				lftPos += 16;
				i += 4;
			}

			while (lftPos < maxPos) {
				UNSAFE.putFloat(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
				lftPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false for every pair, without reading either vector or taking a fence.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	/**
	 * Only the float-operator variant runs here. The int, long and double variants throw
	 * UnsupportedOperationException before touching either vector.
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
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies operator to each current left float and the matching right long, and stores the
	 * result on the left. Unlike the other operations, it does not spin on a failed validation. It
	 * hands the whole call to slowApplyAsFloat and returns, so no element is processed by both
	 * paths.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// On this fallback, left has not been read yet. slowApplyAsFloat repeats the size
			// read, the index check and both block reads from the start.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsFloat takes its own fence while this one is still held. Its finally
				// releases the inner fence first, then this method's finally releases the outer
				// one.
				slowApplyAsFloat(left, right, operator);
				return;
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

			// Each applyOperation call reads and writes one slot, and the calls go in ascending
			// element order, so an operator with side effects sees elements in index order.
			while (lftPos < maxUnroll) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
				applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
				applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
				lftPos += 16;
				i += 4;
			}

			// doRemains is skipped when the unrolled loop ended exactly at maxPos. Otherwise it
			// finishes the remaining elements one by one, starting from the current i and lftPos.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Same element walk as applyAsFloat, but when a block and position pair fails validation it
	 * re-reads both through the volatile getters until a pair validates, instead of giving up. It
	 * is protected, so a subclass can replace this fallback.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// Common starts.
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// When applyAsFloat delegates here, the fast read may succeed this time; the spin
			// starts only if it fails again.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Slowest but safest path.
				while (!ABlockVector.validateBlock(
						lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// Loop until we get a safe version.
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int i = 0;

			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(lftPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);

			while (lftPos < maxUnroll) {
				// From here the walk matches applyAsFloat, now on block and position pairs that
				// have passed validation.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 4);
				applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 8);
				applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 12);
				lftPos += 16;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Updates one left slot. It reads the float at address lftPos, passes it with the long at
	 * right element rghtBlockAddr + i to the operator, and writes the result back to the same
	 * address. No bounds check is made here; the callers in this class pass only addresses below
	 * maxPos.
	 */
	public static void applyOperation(int i,
	                           FloatBinaryOperator operator,
	                           BufferLongVectorBlock rghtBlock,
	                           int rghtBlockAddr,
	                           long lftPos) {
		// The read, the operator call and the write are separate steps on the same address, with
		// nothing in this method ordering them against other threads.
		UNSAFE.putFloat(
				lftPos,
				operator.applyAsFloat(
						UNSAFE.getFloat(lftPos),
						rghtBlock.readLong(rghtBlockAddr + i)));
	}

	/**
	 * Finishes the tail one element per pass, stepping lftPos by 4 bytes and i by 1 until lftPos
	 * reaches maxPos. If lftPos is already at or past maxPos, nothing runs. The parameters are
	 * copies, so the caller's i and lftPos do not advance.
	 */
	public static void doRemains(int i,
	                      FloatBinaryOperator operator,
	                      BufferLongVectorBlock rghtBlock,
	                      int rghtBlockAddr,
	                      long lftPos,
	                      long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			lftPos += 4;
			i += 1;
		}
	}


}
