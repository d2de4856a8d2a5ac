package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Adds, subtracts or copies a vector of longs read from direct memory into a vector of floats held
 * in a buffer block. Each long is read with UNSAFE at an 8-byte stride, while the float side is
 * addressed by element index, so the two cursors advance at different rates.
 */
public class DirectLongToBufferFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			// The left vector must hold at least as many elements as the right one, starting at
			// index 0. This check runs before any write, so a too-short left vector is rejected
			// without being partly updated.
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The fast, non-volatile read is tried first; the volatile re-reads run only when the
			// block and position do not validate together.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The left side goes through the same validation, and only after the right side is
			// settled. Both pairs must be valid before any element is touched.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			// The left side uses an element index inside the block, not a byte address. This is
			// why i is added directly, without a stride.
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// i counts elements and must stay in step with rghtPos, which counts bytes: +4 against
			// +32 here, and +1 against +8 in the remainder.
			int i = 0;

			while (rghtPos < maxUnroll) {
				// Execute all sums sequentially
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
				lftBlock.writeFloat(lftBlockAddr + i + 1,
						lftBlock.readFloat(lftBlockAddr + i + 1) + UNSAFE.getLong(rghtPos + 8));
				lftBlock.writeFloat(lftBlockAddr + i + 2,
						lftBlock.readFloat(lftBlockAddr + i + 2) + UNSAFE.getLong(rghtPos + 16));
				lftBlock.writeFloat(lftBlockAddr + i + 3,
						lftBlock.readFloat(lftBlockAddr + i + 3) + UNSAFE.getLong(rghtPos + 24));
				rghtPos += 32;
				i += 4;
			}

			// Remains
			while (rghtPos < maxPos) {
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
				rghtPos += 8;
				i++;
			}
		} finally {
			// The fence is released only when one was actually acquired.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Execute all sums sequentially
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) + Math.max(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1,
						lftBlock.readFloat(lftBlockAddr + i + 1) + Math.max(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 2,
						lftBlock.readFloat(lftBlockAddr + i + 2) + Math.max(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeFloat(lftBlockAddr + i + 3,
						lftBlock.readFloat(lftBlockAddr + i + 3) + Math.max(0, UNSAFE.getLong(rghtPos + 24)));
				rghtPos += 32;
				i += 4;
			}

			// Remains
			while (rghtPos < maxPos) {
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) + Math.max(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Execute all sums sequentially
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) + Math.min(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1,
						lftBlock.readFloat(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 2,
						lftBlock.readFloat(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeFloat(lftBlockAddr + i + 3,
						lftBlock.readFloat(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getLong(rghtPos + 24)));
				rghtPos += 32;
				i += 4;
			}

			// Remains
			while (rghtPos < maxPos) {
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) + Math.min(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Execute all subtractions sequentially
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
				lftBlock.writeFloat(lftBlockAddr + i + 1,
						lftBlock.readFloat(lftBlockAddr + i + 1) - UNSAFE.getLong(rghtPos + 8));
				lftBlock.writeFloat(lftBlockAddr + i + 2,
						lftBlock.readFloat(lftBlockAddr + i + 2) - UNSAFE.getLong(rghtPos + 16));
				lftBlock.writeFloat(lftBlockAddr + i + 3,
						lftBlock.readFloat(lftBlockAddr + i + 3) - UNSAFE.getLong(rghtPos + 24));
				rghtPos += 32;
				i += 4;
			}

			// Remains
			while (rghtPos < maxPos) {
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Execute all subtractions sequentially
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) - Math.max(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1,
						lftBlock.readFloat(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 2,
						lftBlock.readFloat(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeFloat(lftBlockAddr + i + 3,
						lftBlock.readFloat(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getLong(rghtPos + 24)));
				rghtPos += 32;
				i += 4;
			}

			// Remains
			while (rghtPos < maxPos) {
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) - Math.max(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Execute all subtractions sequentially
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) - Math.min(0, UNSAFE.getLong(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1,
						lftBlock.readFloat(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getLong(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 2,
						lftBlock.readFloat(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getLong(rghtPos + 16)));
				lftBlock.writeFloat(lftBlockAddr + i + 3,
						lftBlock.readFloat(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getLong(rghtPos + 24)));
				rghtPos += 32;
				i += 4;
			}

			// Remains
			while (rghtPos < maxPos) {
				lftBlock.writeFloat(lftBlockAddr + i,
						lftBlock.readFloat(lftBlockAddr + i) - Math.min(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Execute all copies sequentially
				lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				lftBlock.writeFloat(lftBlockAddr + i + 1, UNSAFE.getLong(rghtPos + 8));
				lftBlock.writeFloat(lftBlockAddr + i + 2, UNSAFE.getLong(rghtPos + 16));
				lftBlock.writeFloat(lftBlockAddr + i + 3, UNSAFE.getLong(rghtPos + 24));
				rghtPos += 32;
				i += 4;
			}

			// Remains
			while (rghtPos < maxPos) {
				lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				rghtPos += 8;
				i++;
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

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the other methods, a failed first validation does not retry inline here; the
			// whole call is handed to slowApplyAsFloat. The return skips the fast loop, and this
			// method's own fence is still released by the finally.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The slow path acquires its own fence while this one is still held.
				slowApplyAsFloat(left, right, operator);
				return;
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// A left block that fails validation also sends the call down the slow path, even
			// though the right side has already been validated.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Apply the operator sequentially
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				// Each call is given the already-offset index and address, so applyOperation
				// itself has no stride logic.
				applyOperation(i + 1, operator, rghtPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24, lftBlock, lftBlockAddr);
				rghtPos += 32;
				i += 4;
			}

			// Remains
			if (maxPos != maxUnroll) {
				// doRemains receives copies of i and rghtPos, so advancing them inside it does not
				// change the values here.
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Slow version to apply an operation, used when a block could not be validated on the first read
	 * 
	 * @param left the left vector
	 * @param right the right vector
	 * @param operator the binary operator
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Extract data
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Threat the lft block atomically
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					// If we are here, two things could have happened :
					// - either this is the first time we read this vector
					// - either there was a resize operation and we read in the old and the new block
					// Just re-read the block/pos assuming that the compiler will optimize it
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Computes memory address
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Precompute boundaries
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// 4 unroll
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			int i = 0;

			while (rghtPos < maxUnroll) {
				// Apply the operator sequentially
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24, lftBlock, lftBlockAddr);
				rghtPos += 32;
				i += 4;
			}

			// Remains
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
	 * Inline method that applies an operation
	 * 
	 * @param i the index
	 * @param operator the operator to use
	 * @param rghtPos the right position in memory
	 * @param lftBlock the left block
	 * @param lftBlockAddr the left block address
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, long rghtPos,
			BufferFloatVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), UNSAFE.getLong(rghtPos)));
	}

	/**
	 * Inline function to complete a loop
	 * 
	 * @param i the index
	 * @param operator the operator
	 * @param rghtPos the right position in memory
	 * @param lftBlock the left block
	 * @param lftBlockAddr the left block address
	 * @param maxPos the max position to stop
	 */
	public static void doRemains(int i, FloatBinaryOperator operator, long rghtPos,
			BufferFloatVectorBlock lftBlock, int lftBlockAddr, final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 8;
			i++;
		}
	}
}
