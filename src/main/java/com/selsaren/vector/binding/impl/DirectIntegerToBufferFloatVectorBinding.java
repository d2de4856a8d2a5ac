package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds a vector whose right operand is a direct int block, read through UNSAFE at raw memory
 * addresses, to a left operand that is a buffer float block, read and written by element index.
 * Each operation reads 'right' and updates 'left' in place. No operation changes 'right'.
 */
public class DirectIntegerToBufferFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
	
			// These casts assume the caller has already matched this binding to the two block
			// types. Any other vector type fails here with a ClassCastException before the fence
			// is used.
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
	
			final int rghtLen = rght.size();
			// Only the first rghtLen slots of 'left' are touched. 'left' may be longer, and the
			// slots past rghtLen keep their values. An empty 'right' passes this check, and both
			// loops below then run zero times.
			lft.checkIndex(0, rghtLen);
	
			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Block and position are read without volatile first because that is the common, cheap
			// case. Only a mismatched pair pays for the volatile rereads below.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}
	
			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// This loop has no retry limit. It spins until a consistent block/position pair is
			// seen, so a vector that never settles keeps the caller here.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}
	
			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
	
			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			// Each pass consumes four ints, at byte offsets 0, 4, 8 and 12, and updates four float
			// slots, i to i+3. Changing the 16 here without changing the unroll argument above
			// would misalign the tail loop.
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				lftBlock
						.writeFloat(
									lftBlockAddr + i,
									lftBlock.readFloat(lftBlockAddr + i) + (float) UNSAFE.getInt(rghtPos2));
				lftBlock.writeFloat(lftBlockAddr + i + 1,lftBlock
						.readFloat(lftBlockAddr + i + 1) + (float) UNSAFE.getInt(rghtPos2 + 4L));
				lftBlock.writeFloat(lftBlockAddr + i + 2,lftBlock
						.readFloat(lftBlockAddr + i + 2) + (float) UNSAFE.getInt(rghtPos2 + 8L));
				lftBlock.writeFloat(lftBlockAddr + i + 3,lftBlock
						.readFloat(lftBlockAddr + i + 3) + (float) UNSAFE.getInt(rghtPos2 + 12L));
			}
			/*
			 * Handle remaining values
			 */
			for (; rghtPos2 < maxPos; rghtPos2 += 4, i += 1) {
				lftBlock.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i) + (float) UNSAFE.getInt(rghtPos2));
			}
		} finally {
			// The null check lets acquireFence return null when no fence is needed. Release
			// happens in finally, so an exception thrown mid-loop still releases it.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
	
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
	
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
	
			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}
	
			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}
	
			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
	
			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				lftBlock
						.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i)
																			+ Math.max(0, UNSAFE.getInt(rghtPos2)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 1,
															lftBlock.readFloat(lftBlockAddr + i + 1)
																			+ Math.max(0, UNSAFE.getInt(rghtPos2 + 4L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 2,
															lftBlock.readFloat(lftBlockAddr + i + 2)
																			+ Math.max(0, UNSAFE.getInt(rghtPos2 + 8L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 3,
															lftBlock.readFloat(lftBlockAddr + i + 3)
																			+ Math.max(0, UNSAFE.getInt(rghtPos2 + 12L)));
			}
			/*
			 * Handle remaining values
			 */
			for (; rghtPos2 < maxPos; rghtPos2 += 4, i += 1) {
				lftBlock.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos2)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
	
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
	
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
	
			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}
	
			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}
	
			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
	
			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				lftBlock
						.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i)
																			+ Math.min(0, UNSAFE.getInt(rghtPos2)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 1,
															lftBlock.readFloat(lftBlockAddr + i + 1)
																			+ Math.min(0, UNSAFE.getInt(rghtPos2 + 4L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 2,
															lftBlock.readFloat(lftBlockAddr + i + 2)
																			+ Math.min(0, UNSAFE.getInt(rghtPos2 + 8L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 3,
															lftBlock.readFloat(lftBlockAddr + i + 3)
																			+ Math.min(0, UNSAFE.getInt(rghtPos2 + 12L)));
			}
			/*
			 * Handle remaining values
			 */
			for (; rghtPos2 < maxPos; rghtPos2 += 4, i += 1) {
				lftBlock.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos2)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
	
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
	
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
	
			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}
	
			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}
	
			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
	
			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				lftBlock
						.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i)
																			- (float) UNSAFE.getInt(rghtPos2));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 1,
															lftBlock.readFloat(lftBlockAddr + i + 1)
																			- (float) UNSAFE.getInt(rghtPos2 + 4L));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 2,
															lftBlock.readFloat(lftBlockAddr + i + 2)
																			- (float) UNSAFE.getInt(rghtPos2 + 8L));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 3,
															lftBlock.readFloat(lftBlockAddr + i + 3)
																			- (float) UNSAFE.getInt(rghtPos2 + 12L));
			}
			/*
			 * Handle remaining values
			 */
			for (; rghtPos2 < maxPos; rghtPos2 += 4, i += 1) {
				lftBlock
						.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i)
																			- (float) UNSAFE.getInt(rghtPos2));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
	
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
	
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
	
			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}
	
			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}
	
			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
	
			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				lftBlock
						.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i)
																			- Math.max(0, UNSAFE.getInt(rghtPos2)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 1,
															lftBlock.readFloat(lftBlockAddr + i + 1)
																			- Math.max(0, UNSAFE.getInt(rghtPos2 + 4L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 2,
															lftBlock.readFloat(lftBlockAddr + i + 2)
																			- Math.max(0, UNSAFE.getInt(rghtPos2 + 8L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 3,
															lftBlock.readFloat(lftBlockAddr + i + 3)
																			- Math.max(0, UNSAFE.getInt(rghtPos2 + 12L)));
			}
			/*
			 * Handle remaining values
			 */
			for (; rghtPos2 < maxPos; rghtPos2 += 4, i += 1) {
				lftBlock.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos2)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
	
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
	
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
	
			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}
	
			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}
	
			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
	
			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				lftBlock
						.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i)
																			- Math.min(0, UNSAFE.getInt(rghtPos2)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 1,
															lftBlock.readFloat(lftBlockAddr + i + 1)
																			- Math.min(0, UNSAFE.getInt(rghtPos2 + 4L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 2,
															lftBlock.readFloat(lftBlockAddr + i + 2)
																			- Math.min(0, UNSAFE.getInt(rghtPos2 + 8L)));
				lftBlock
						.writeFloat(
															lftBlockAddr + i + 3,
															lftBlock.readFloat(lftBlockAddr + i + 3)
																			- Math.min(0, UNSAFE.getInt(rghtPos2 + 12L)));
			}
			/*
			 * Handle remaining values
			 */
			for (; rghtPos2 < maxPos; rghtPos2 += 4, i += 1) {
				lftBlock.writeFloat(
															lftBlockAddr + i,
															lftBlock.readFloat(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos2)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {

			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}

			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}

			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				// The int argument is widened to float implicitly, with the same rounding above
				// 2^24 as the explicit casts elsewhere.
				lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getInt(rghtPos2));
				lftBlock.writeFloat(lftBlockAddr + i + 1, UNSAFE.getInt(rghtPos2 + 4L));
				lftBlock.writeFloat(lftBlockAddr + i + 2, UNSAFE.getInt(rghtPos2 + 8L));
				lftBlock.writeFloat(lftBlockAddr + i + 3, UNSAFE.getInt(rghtPos2 + 12L));
			}
			/*
			 * Handle remaining values
			 */
			for (; rghtPos2 < maxPos; rghtPos2 += 4, i += 1) {
				lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getInt(rghtPos2));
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
	public void applyAsInt(final IVector left, final IVector right,final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
																				+ this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right,final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
																				+ this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right,
			final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
																				+ this.getClass().getName());
	}

	/**
	 * Applies operator(leftValue, rightInt) to each slot and stores the result in 'left'. The int
	 * is widened to float before the call.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right,
			final FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the other operations, this method does not spin on an inconsistent pair here.
			// It hands the whole job to slowApplyAsFloat, which rereads with the volatile getters.
			// Its fence is still released by this method's finally after that call returns.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, use the other apply method
				slowApplyAsFloat(left, right, operator);
				return;
			}

			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, use the other apply method
				slowApplyAsFloat(left, right, operator);
				return;
			}

			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				applyOperation(i, operator, rghtPos2, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos2 + 4L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos2 + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos2 + 12L, lftBlock, lftBlockAddr);

			}
			/*
			 * Handle remaining values
			 */
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos2, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * This is the same loop as applyAsFloat, but it retries until the block/position pairs are
	 * consistent instead of bailing out.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right,final FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
	
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
	
			/*
			 * Read 'right' to make sure we have a valid pair of block/position
			 */
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
																					rghtPosition = rght.getPositionVolatile())) {
				}
			}
	
			/*
			 * Read 'left' to make sure we have a valid pair of block/position
			 */
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Something changed, reread block and position
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
																					lftPosition = lft.getPositionVolatile())) {
				}
			}
	
			/*
			 * 2 is the base 2 logarithm of the size in bytes of an int
			 */
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
	
			/*
			 * Unroll the loop for performance
			 */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long rghtPos2 = rghtPos;
			for (; rghtPos2 < maxUnroll; rghtPos2 += 16, i += 4) {
				applyOperation(i, operator, rghtPos2, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos2 + 4L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos2 + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos2 + 12L, lftBlock, lftBlockAddr);
	
			}
			/*
			 * Handle remaining values
			 */
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos2, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to one element. 'i' is the element offset inside the left block, and
	 * rghtPos is the absolute byte address of the matching int. It performs no bounds check, so
	 * callers must keep rghtPos inside the right block's memory.
	 */
	public static void applyOperation(final int i, final FloatBinaryOperator operator, final long rghtPos,
			final BufferFloatVectorBlock lftBlock, final int lftBlockAddr) {
		lftBlock.writeFloat(
												lftBlockAddr + i,
												operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
	}
	/**
	 * Processes one int (4 bytes) and one float slot per step, starting from the caller's i and
	 * rghtPos, until maxPos is reached. It does nothing when rghtPos is already at or past maxPos.
	 */
	public static void doRemains(final int i, final FloatBinaryOperator operator, final long rghtPos,
			final BufferFloatVectorBlock lftBlock, final int lftBlockAddr, final long maxPos) {
		int localI = i;
		for (long rghtPos2 = rghtPos; rghtPos2 < maxPos; rghtPos2 += 4, localI += 1) {
			applyOperation(localI, operator, rghtPos2, lftBlock, lftBlockAddr);
		}
	}
}
