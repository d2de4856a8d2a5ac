/*
 * Applies element-wise operations that read long values from a right-hand buffer vector and add,
 * subtract, copy or combine them into a left-hand float buffer vector. Every implemented operation
 * follows one sequence. It takes a fence and checks left against right's length. It gets a block
 * and position for each vector that validateBlock accepts and turns each position into a block
 * address. It then walks i from 0 up to right's size, reading right's long at its address plus i
 * and updating left's float at its address plus i. The fence is released in a finally block only
 * when acquireFence returned non-null.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between BufferLongVectorBlock and BufferFloatVectorBlock
 */
public class BufferLongToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each long of right into the matching float slot of left. Left elements past right's
	 * size are not touched.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence is taken before anything is read and released in the finally block, so it is
		// let go on every exit, including a cast failure or an exception from checkIndex. A null
		// result means there is nothing to release.
		final Object fence = acquireFence();
		try {
			// These generic casts are unchecked: only IBlockVector itself is tested here. A vector
			// with another block type fails later, where getBlock's result is stored in a typed
			// variable.
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			// Right's size drives the loop, so left is checked for the range starting at 0 with
			// that length before any block is touched. If the check throws, no element of left has
			// been written.
			lft.checkIndex(0, rghtLen);

			// The plain getters are tried first, and the volatile ones are read only when this
			// pair does not validate.
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Re-reads block and position together through the volatile getters until
				// validateBlock accepts them. The assignments inside the condition leave the
				// accepted pair in the two variables. The loop has no bound or pause, so the call
				// waits for as long as the pair stays invalid.
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			// Each vector's position is reduced to an int offset inside its block, computed once
			// and reused for every element.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Element i of right is read at rghtBlockAddr + i and updates left at lftBlockAddr +
			// i. For example, with offsets 3 and 8, i = 2 reads right slot 5 and changes left slot
			// 10. With rghtLen 0 nothing is written, though the fence and block validation still
			// run.
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds right to left only the elements that are positive
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Negative longs are clamped to 0 and so add nothing: -5 adds 0, while 7 adds 7.
				lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds right to left only the elements that are negative
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Positive longs are clamped to 0: 7 adds 0, while -3 adds -3.
				lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each long of right from the matching float of left over right's length.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Subtraction is done by adding the negated long, since only addFloat is used: a
				// right value of 4 becomes an add of -4. In Java, negating Long.MIN_VALUE yields
				// Long.MIN_VALUE, so that value is added rather than subtracted.
				lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts right from left only the elements that are positive
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// The value is clamped first, then negated. A right value of 7 gives -7, so left
				// drops by 7, while -3 clamps to 0 and leaves left as it was.
				lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts right from left only the elements that are negative
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// The value is clamped first, then negated. A right value of -3 gives 3, so left
				// rises by 3, the same as subtracting -3, while 7 gives 0. Long.MIN_VALUE negates
				// to itself, as in minus.
				lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Copies right's longs into left over right's length using the same validation and addressing
	 * as the arithmetic operations.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// writeFloat replaces left's value rather than adding to it. Left's first rghtLen
				// slots end up holding right's longs, and the rest keep their old contents.
				lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Returns false for every pair without reading either vector.
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Only the float operator form is supported for this pair of block types. The int, long
		// and double forms each throw this exception.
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
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		// Unlike the other operations, this fast path reads each vector's block and position only
		// once. If either pair fails validation, it hands the whole call to slowApplyAsFloat
		// instead of spinning here.
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			final BufferLongVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The slow path repeats the length check and takes its own fence while this one is
				// still held. After it returns, the finally block below releases this outer fence.
				slowApplyAsFloat(left, right, operator);
				return;
			}

			final BufferFloatVectorBlock lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Each element is updated through the shared static helper, so this loop and the
				// one in slowApplyAsFloat apply the operator the same way.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Produces the same result as applyAsFloat, but reaches it by spinning on the volatile getters
	 * until each vector's block and position validate, as the arithmetic operations do.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
					// do nothing
				}
			}

			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
					// do nothing
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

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
	 * Apply the operation to the current block
	 *
	 * @param i             the index of the value to apply the operation
	 * @param operator      the operation
	 * @param rghtBlock     the right block
	 * @param rghtBlockAddr the starting point of the block
	 * @param lftBlock      the left block
	 * @param lftBlockAddr  the starting point of the block
	 */
	public static void applyOperation(final int i, final FloatBinaryOperator operator,
			final BufferLongVectorBlock rghtBlock, final int rghtBlockAddr,
			final BufferFloatVectorBlock lftBlock, final int lftBlockAddr) {
		// Reads left's current float and right's long at the same index i and passes them to the
		// operator, left's value first. The result is stored back in left's slot, overwriting it;
		// with an operator that subtracts, 5.0f and 2 give 3.0f. This helper does no bounds checks
		// of its own and relies on the caller's checkIndex and computed offsets.
		lftBlock.writeFloat(
				lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
