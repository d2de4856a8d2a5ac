/*
 * Element-wise arithmetic that updates a float buffer-backed vector (left) from an integer
 * buffer-backed vector (right), which is only read. Every operation follows the same path. It
 * acquires a fence, casts both vectors to their block-vector types and checks the left vector
 * against the right vector's length. It then obtains a validated block and position for each side,
 * turns each position into an offset inside its block, and walks the right vector's elements in
 * index order. Additions and subtractions go through addFloat, while copying and operator
 * application go through writeFloat. The fence is released in a finally block, and only when
 * acquireFence returned non-null.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVector} binding to operate between {@link BufferIntegerVectorBlock} and {@link BufferFloatVectorBlock}.
 */
public class BufferIntegerToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right integer to the left float at the same index. The loop runs over the right
	 * vector's size, so left elements beyond that length are not touched.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any read and released in the finally block, so it is released
		// even if a cast or the index check throws.
		final Object fence = acquireFence();
		try {
			// These casts are unchecked: a vector that is not an IBlockVector fails here, but a
			// wrong block type only fails with ClassCastException where getBlock's result is
			// assigned.
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			// The length check runs before any block is validated, so a too-short left vector
			// fails without spinning.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The fast path uses plain reads. Only when validateBlock rejects that pair does the
			// loop re-read block and position through the volatile getters, pairing each fresh
			// block with a fresh position until one pair validates. There is no timeout or yield,
			// so the thread spins for as long as validation fails.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}

			}

			// The left side is validated the same way, independently of the right side.
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			// getBlockPosition turns the long position into the int offset of the vector's first
			// element inside its block. Element i lives at offset + i, so an offset of 8 puts
			// element 3 at 11.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// The right int is read and handed to addFloat, which accumulates into the left
			// element rather than replacing it.
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(
						lftBlockAddr + i,
						rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value. Math.max(0, v) maps negatives to zero, so
	 * right {5, -3} adds 5 and 0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}

			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Same walk as plus; only the value passed to addFloat is clamped.
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(
						lftBlockAddr + i,
						Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value. Math.min(0, v) maps positives to zero, so
	 * right {5, -3} adds 0 and -3.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}

			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(
						lftBlockAddr + i,
						Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtraction is done by adding the negated right value, so a right element of 4 adds -4 to
	 * the left element.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}

			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Negation happens in int arithmetic before the value reaches addFloat.
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(
						lftBlockAddr + i,
						-rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values. For right {5, -3}, -Math.max(0, v) yields -5 and 0,
	 * which are then added.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}

			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(
						lftBlockAddr + i,
						-Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative right values. For right {5, -3}, -Math.min(0, v) yields 0 and 3, so
	 * subtracting -3 raises the left element by 3.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}

			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(
						lftBlockAddr + i,
						-Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the left elements with the right values through writeFloat instead of
	 * accumulating. Left elements past the right vector's length keep their old contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}

			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeFloat(
						lftBlockAddr + i,
						rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * The int, long and double operator variants all throw UnsupportedOperationException; among
	 * the apply methods only applyAsFloat does work for this pairing.
	 */
	@Override
	public void applyAsInt(IVector left,
			IVector right,
			IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left,
			IVector right,
			LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left,
			IVector right,
			DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the operator to each pair (left float, right int) and stores the result in the left
	 * element. Unlike the other operations it does not spin itself: when either first read fails
	 * validation, the whole call is handed to slowApplyAsFloat.
	 */
	@Override
	public void applyAsFloat(IVector left,
			IVector right,
			FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// On fallback the slow path starts over, re-reading the size, re-checking the index
			// range and re-reading both blocks.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				// Returning here still runs the finally block, so this call's fence is released
				// only after the slow path has acquired and released its own.
				return;
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Even when the right block already validated, a failing left block sends the whole
			// call to the slow path, which validates the right side again.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Each step reads the current left value, so the operator always combines the left
			// element as it stands with the matching right element.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * "Slow" version of {@link BufferIntegerToBufferFloatVectorBinding#applyAsFloat(IVector, IVector, FloatBinaryOperator)}.
	 *
	 * <p>Used when a block could not be validated on the first read: it spin-waits on volatile
	 * reads until both blocks are valid before applying the operator.
	 */
	protected void slowApplyAsFloat(IVector left,
			IVector right,
			FloatBinaryOperator operator) {
		// This fence is independent of any fence held by applyAsFloat; each one is released by its
		// own finally block.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Same volatile spin as the other operations. It can only finish when a freshly read
			// block and position validate together.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(
						(rghtBlock = rght.getBlockVolatile()),
						(rghtPosition = rght.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(
						(lftBlock = lft.getBlockVolatile()),
						(lftPosition = lft.getPositionVolatile()))) {
					// Spin-wait until valid
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// From here on the result matches the fast path of applyAsFloat, since both use
			// applyOperation with the same offsets.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Performs a {@link FloatBinaryOperator#applyAsFloat(float, float)}.
	 */
	public static void applyOperation(final int i,
			FloatBinaryOperator operator,
			BufferIntegerVectorBlock rghtBlock,
			final int rghtBlockAddr,
			BufferFloatVectorBlock lftBlock,
			final int lftBlockAddr) {
		// Reads the left float and the right int, applies the operator and writes the result back
		// to the same left slot. The int widens to float, which is exact only up to 2^24 in
		// magnitude, so 16777217 arrives as 16777216. There is no bounds or validation check here;
		// callers must pass validated blocks, offsets and an index below the right vector's size.
		lftBlock.writeFloat(
				lftBlockAddr + i,
				operator.applyAsFloat(
						lftBlock.readFloat(lftBlockAddr + i),
						rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
