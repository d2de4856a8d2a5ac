package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} to perform operations between
 * block vectors backed by {@link BufferLongVectorBlock}s.
 */
public class BufferLongToBufferLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The fence can be null, so release is guarded in finally; every exit path, including a
		// thrown exception from the casts or the size check, still releases it.
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			// Bounds are checked against the right size only, so left may be longer than right:
			// only its first rghtLen elements are touched and the rest stay unchanged.
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					// Both volatile reads are repeated together until they validate, because a
					// block and a position read at different moments may not belong together.
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Block-local addresses are taken only after both blocks validated, so the position
			// and the block it points into come from the same consistent read.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// Each step adds right[i] into left[i] in place; with rghtLen of zero the loop does
			// nothing and left is untouched.
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(
						lftBlockAddr + i,
						rghtBlock.readLong(rghtBlockAddr + i));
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
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(
						lftBlockAddr + i,
						// if right value is positive, it is added to left
						// otherwise, it doesn't change left
						Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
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
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(
						lftBlockAddr + i,
						// if right value is negative, it is added to left
						// otherwise, it doesn't change left
						Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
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
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(
						lftBlockAddr + i,
						-rghtBlock.readLong(rghtBlockAddr + i));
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
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(
						lftBlockAddr + i,
						-Math.max(0, rghtBlock.readLong(rghtBlockAddr + i))); // if right value is positive, it is subtracted
																				// from left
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
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(
						lftBlockAddr + i,
						// if right value is negative, it is subtracted from left
						// otherwise, it doesn't change left
						-Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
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
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				// Plain overwrite, so any previous content in the first rghtLen elements of left
				// is lost.
				lftBlock.writeLong(
						lftBlockAddr + i,
						rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Sizes are compared first so that vectors of different length are unequal without
			// reading any element, and the later loop can index both with the same bound.
			if (right.size() != left.size()) {
				return false;
			} else {
				final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
				final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
				final int rghtLen = rght.size();
				lft.checkIndex(0, rghtLen);
				// Look for right block and position, then left
				BufferLongVectorBlock rghtBlock = rght.getBlock();
				long rghtPosition = rght.getPosition();
				if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					// The element was moved to another block, we have to go through the slower getter that already manages the
					// case.
					do {
						rghtBlock = rght.getBlockVolatile();
						rghtPosition = rght.getPositionVolatile();
					} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
				}
				BufferLongVectorBlock lftBlock = lft.getBlock();
				long lftPosition = lft.getPosition();
				if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
					// The element was moved to another block, we have to go through the slower getter that already manages the
					// case.
					do {
						lftBlock = lft.getBlockVolatile();
						lftPosition = lft.getPositionVolatile();
					} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
				}
				final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
				final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
				for (int i = 0; i < rghtLen; ++i) {
					// Returns on the first mismatch; the finally block still releases the fence
					// before the method exits.
					if (rghtBlock.readLong(rghtBlockAddr + i) != lftBlock.readLong(lftBlockAddr + i)) {
						return false;
					}
				}
				// Two empty vectors compare equal.
				return true;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only long operations are supported because the backing blocks hold longs.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Block does not store integers
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			final BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				slowApplyAsLong(left, right, operator);
				return;
			}
			final BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				slowApplyAsLong(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; ++i) {
				// The operator receives the left value first and the right value second, and its
				// result replaces the left value.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// Block does not store double
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Block does not store float
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slower implementation of long operation. It goes through the volatile
	 * getters until the blocks of both vectors are valid.
	 *
	 * @see #applyAsLong(IVector, IVector, LongBinaryOperator)
	 */
	protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Look for right block and position, then left
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The element was moved to another block, we have to go through the slower getter that already manages the
				// case.
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// Same per-element rule as the fast path, so both paths give identical results once
			// the blocks are valid.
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
	 * Applies the operator to the i-th left and right values and writes the
	 * result into the left block.
	 */
	public static void applyOperation(final int i, final LongBinaryOperator operator, final BufferLongVectorBlock rghtBlock, final int rghtBlockAddr, final BufferLongVectorBlock lftBlock, final int lftBlockAddr) {
		// The left value is read before the write, so the operator sees the old left value; if
		// left and right share the same block and address, the right read also sees the old value.
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
