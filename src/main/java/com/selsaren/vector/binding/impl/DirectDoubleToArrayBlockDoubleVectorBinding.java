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
 *
 * Binding applying operations from a block vector backed by a {@link DirectDoubleVectorBlock} (right)
 * onto a block vector backed by an {@link ArrayDoubleVector} (left). <br>
 * Blocks that fail validation are read again with volatile access.
 *
 */
public class DirectDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/** {@inheritDoc}. */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence may be null, which is why release is guarded in the finally block; releasing
		// in finally also covers the early returns and any exception thrown by the cast or index
		// check.
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			// Checking indices 0 to rghtLen on the left up front is what lets the loops below
			// write by raw offset with no per-element bounds check, since only rghtLen elements
			// are ever touched.
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain read is tried first because it is cheaper; only when validation fails are
			// the block and position read again with volatile access, and the loop keeps retrying
			// until the pair agrees, so this call can spin while the block keeps changing.
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					// Block and position are read again together on each try so that the position
					// always belongs to the block it is validated with.
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			// The left side is validated the same way as the right, after it, so both blocks are
			// settled before any element is read or written.
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// The unrolled loop handles four doubles (32 bytes) per turn and must stop at a bound
			// it can reach in whole steps; e.g. 10 doubles from rghtPos give maxPos = rghtPos +
			// 80, and maxUnroll presumably leaves the last 2 doubles to the tail loop.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getDouble(rghtPos));
				lftBlock.writeDouble(
						lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1) + UNSAFE.getDouble(rghtPos + Double.BYTES));
				lftBlock.writeDouble(
						lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2) + UNSAFE.getDouble(rghtPos + Double.BYTES * 2L));
				lftBlock.writeDouble(
						lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3) + UNSAFE.getDouble(rghtPos + Double.BYTES * 3L));
				// 32 bytes is four doubles, matching the four reads at offsets 0, 8, 16 and 24
				// above; i moves by the same four elements so both sides stay aligned.
				rghtPos += 32L;
				i += 4;
			}

			// The tail loop finishes the elements left over after the groups of four; when the
			// length is a multiple of four it does nothing.
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getDouble(rghtPos));
				rghtPos += Double.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1)
								+ Math.max(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2)
								+ Math.max(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES * 2L)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3)
								+ Math.max(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES * 3L)));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += Double.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.min(0.0d, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1)
								+ Math.min(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2)
								+ Math.min(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES * 2L)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3)
								+ Math.min(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES * 3L)));
				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) + Math.min(0.0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += Double.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getDouble(rghtPos));
				lftBlock.writeDouble(
						lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1) - UNSAFE.getDouble(rghtPos + Double.BYTES));
				lftBlock.writeDouble(
						lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2) - UNSAFE.getDouble(rghtPos + Double.BYTES * 2L));
				lftBlock.writeDouble(
						lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3) - UNSAFE.getDouble(rghtPos + Double.BYTES * 3L));
				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getDouble(rghtPos));
				rghtPos += Double.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1)
								- Math.max(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2)
								- Math.max(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES * 2L)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3)
								- Math.max(0.0d, UNSAFE.getDouble(rghtPos + Double.BYTES * 3L)));
				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.max(0.0d, UNSAFE.getDouble(rghtPos)));
				rghtPos += Double.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.min(0.0, UNSAFE.getDouble(rghtPos)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 1,
						lftBlock.readDouble(lftBlockAddr + i + 1)
								- Math.min(0.0, UNSAFE.getDouble(rghtPos + Double.BYTES)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 2,
						lftBlock.readDouble(lftBlockAddr + i + 2)
								- Math.min(0.0, UNSAFE.getDouble(rghtPos + Double.BYTES * 2L)));
				lftBlock.writeDouble(
						lftBlockAddr + i + 3,
						lftBlock.readDouble(lftBlockAddr + i + 3)
								- Math.min(0.0, UNSAFE.getDouble(rghtPos + Double.BYTES * 3L)));
				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(
						lftBlockAddr + i,
						lftBlock.readDouble(lftBlockAddr + i) - Math.min(0.0, UNSAFE.getDouble(rghtPos)));
				rghtPos += Double.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// The copy overwrites the first rghtLen left elements and leaves any left elements
				// beyond that untouched.
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getDouble(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getDouble(rghtPos + Double.BYTES));
				lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getDouble(rghtPos + Double.BYTES * 2L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getDouble(rghtPos + Double.BYTES * 3L));
				rghtPos += 32L;
				i += 4;
			}

			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getDouble(rghtPos));
				rghtPos += Double.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			// A size mismatch returns false before any cast or index check, so vectors of
			// different length never reach the block reads and never raise a range error here.
			if (right.size() != left.size()) {
				return false;
			}
			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// Unlike the other operations, this compares element by element with no unrolled pass,
			// so the end is simply the start plus rghtLen doubles: the length shifted left by 3 is
			// bytes, e.g. 5 doubles give rghtPos + 40.
			final long maxUnroll = rghtPos + ((long) rghtLen << 3);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// Comparing the raw long bits rather than with == makes two NaN values with the
				// same bits equal and makes 0.0 and -0.0 unequal, matching the rules of
				// Double.equals.
				if (Double.doubleToLongBits(UNSAFE.getDouble(rghtPos))
						!= Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
					return false;
				}

				rghtPos += Double.BYTES;
				i++;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Only double operations are supported for this pair of double-backed vectors; int, long
		// and float operators are rejected.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/** {@inheritDoc}. */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/** {@inheritDoc}. */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			// Here an invalid block is not re-read in place: the whole operation restarts in
			// slowApplyAsDouble, which takes its own fence and re-reads with volatile access, and
			// this call returns without touching any element.
			if (!validate) {
				// the block has changed, fall back to the slow path
				slowApplyAsDouble(left, right, operator);
				return;
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			// The left check comes after the right one, so a failure here also discards the right
			// block read above and restarts everything in the slow path.
			if (!validate) {
				// the block has changed, fall back to the slow path
				slowApplyAsDouble(left, right, operator);
				return;
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// The operator receives the left element first and the right element second, and
				// its result replaces the left element; a non-commutative operator depends on this
				// order.
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + Double.BYTES, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + Double.BYTES * 2L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + Double.BYTES * 3L, lftBlock, lftBlockAddr);
				rghtPos += 32L;
				i += 4;
			}

			// doRemains is skipped when the unrolled bound already equals the end, i.e. when the
			// length splits exactly into groups of four.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** {@inheritDoc}. */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Apply a binary operation on the elements of left and right, reading the blocks again with
	 * volatile access until they are valid.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {

			// Cast to transform into block vectors
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			// we assume that right is smaller than left and ensure it there
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			boolean validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
			if (!validate) {
				// the block has changes, we get it with volatile access
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					validate = ABlockVector.validateBlock(rghtBlock, rghtPosition);
				} while (!validate);
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			validate = ABlockVector.validateBlock(lftBlock, lftPosition);
			if (!validate) {
				// the block has been changed, we get it with volatile access
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					validate = ABlockVector.validateBlock(lftBlock, lftPosition);
				} while (!validate);
			}

			// due to shift, the length of the right must be take in account
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + Double.BYTES, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + Double.BYTES * 2L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + Double.BYTES * 3L, lftBlock, lftBlockAddr);
				rghtPos += 32L;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies operator to one pair: left element i of lftBlock past lftBlockAddr, and the double
	 * read from the raw address rghtPos. The caller must keep i and rghtPos pointing at the same
	 * logical element.
	 */
	public static void applyOperation(
			int i,
			DoubleBinaryOperator operator,
			long rghtPos,
			ArrayDoubleVector lftBlock,
			int lftBlockAddr) {
		lftBlock.writeDouble(
				lftBlockAddr + i,
				operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getDouble(rghtPos)));
	}

	/**
	 * Processes the elements after the unrolled loop, one per step, until rghtPos reaches maxPos;
	 * i and rghtPos continue from where the caller left them.
	 */
	public static void doRemains(
			int i,
			DoubleBinaryOperator operator,
			long rghtPos,
			ArrayDoubleVector lftBlock,
			int lftBlockAddr,
			long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += Double.BYTES;
			i++;
		}
	}
}
