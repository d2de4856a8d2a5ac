/*
 * Combines a vector of longs held in raw memory, read through UNSAFE by byte address, with a
 * vector of doubles in a buffer block, read and written by element index; results always go into
 * the left, buffer-backed vector. Every operation takes the same path. It acquires a fence, casts
 * both arguments and checks the left range against the right length. It then takes a consistent
 * snapshot of each block and its position and walks the right vector eight bytes per element while
 * the left index advances by one. The walk is split into an unrolled loop of four elements per
 * pass and a tail loop, and the fence stamp is released in a finally block so an exception inside
 * the loops still releases it.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimized class that binds {@link DirectLongVectorBlock} and {@link BufferDoubleVectorBlock}.
 */
public class DirectLongToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each long of the right vector to the matching double of the left, in place. The long is
	 * widened to double before the addition, so magnitudes beyond 2^53 may round.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before sizes or blocks are read, so the length check and both
		// snapshots below are made under it.
		Object stamp = acquireFence();
		try {
			// These are raw casts; the block types are only checked when the getBlock results are
			// assigned to the typed locals below.
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			// The right length is checked against the left before any write, so a failing check
			// leaves the left vector untouched.
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Both variables are reassigned inside the loop condition, so the block and position
			// used after the loop are exactly the pair that validateBlock accepted.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The left snapshot is validated on its own, after the right one; the two pairs are
			// not read together as one atomic step.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// rghtPos is a raw byte address for UNSAFE.getLong; the shift 3 passed here and to the
			// bounds below goes with the 8-byte step of each long read.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			// lftBlockAddr is an element index, not a byte address: the left side is reached as
			// lftBlockAddr + i with i rising by one per element while rghtPos rises by eight.
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			// maxUnroll bounds the four-at-a-time loop, which consumes 32 bytes per pass; maxPos
			// ends the right data and the tail loop covers the rest. With ten longs and two
			// unrolled passes, elements 0 to 7 go through the first loop and 8 and 9 through the
			// tail.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Offsets 8, 16 and 24 read the next three longs, and i + 1 to i + 3 are their left
			// slots; rghtPos and i must advance together, 32 bytes and 4 elements, or the two
			// sides drift apart.
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) + UNSAFE.getLong(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) + UNSAFE.getLong(rghtPos + 16L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) + UNSAFE.getLong((rghtPos + 24L)));
				rghtPos += 32L;
				i += 4;
			}
			// The tail loop handles one element per pass, keeping the same 8-bytes-to-one-index
			// pairing as the unrolled loop.
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + UNSAFE.getLong(rghtPos));
				rghtPos += 8;
				i++;
			}
		} finally {
			// Only a non-null stamp is released, matching whatever acquireFence returned at the
			// start.
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Same walk as plus, but each long is clamped with Math.max(0L, x) first, so only positive
	 * values add in: left 1.5 with right -4 stays 1.5, and with right 4 it becomes 5.5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// The clamp is applied to the long before widening, so a negative input contributes
			// exactly 0.0.
			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i,
									lftBlock.readDouble(lftBlockAddr + i) + Math.max(0L, UNSAFE.getLong(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1,
									lftBlock.readDouble(lftBlockAddr + i + 1) + Math.max(0L, UNSAFE.getLong(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2,
									lftBlock.readDouble(lftBlockAddr + i + 2) + Math.max(0L, UNSAFE.getLong(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3,
									lftBlock.readDouble(lftBlockAddr + i + 3) + Math.max(0L, UNSAFE.getLong((rghtPos + 24L))));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.max(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Mirror of plusPositiveValues using Math.min(0L, x), so only negative values add in: left
	 * 10.0 with right -3 gives 7.0, and with right 3 it stays 10.0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i,
									lftBlock.readDouble(lftBlockAddr + i) + Math.min(0L, UNSAFE.getLong(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1,
									lftBlock.readDouble(lftBlockAddr + i + 1) + Math.min(0L, UNSAFE.getLong(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2,
									lftBlock.readDouble(lftBlockAddr + i + 2) + Math.min(0L, UNSAFE.getLong(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3,
									lftBlock.readDouble(lftBlockAddr + i + 3) + Math.min(0L, UNSAFE.getLong((rghtPos + 24L))));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) + Math.min(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Subtracts each long from the matching left double in place, so left 2.0 minus right 5 gives
	 * -3.0. The snapshots and bounds are taken exactly as in plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) - UNSAFE.getLong(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) - UNSAFE.getLong(rghtPos + 16L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) - UNSAFE.getLong((rghtPos + 24L)));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - UNSAFE.getLong(rghtPos));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each long: left 2.0 with right 5 gives -3.0, and with
	 * right -5 it stays 2.0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i,
									lftBlock.readDouble(lftBlockAddr + i) - Math.max(0L, UNSAFE.getLong(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1,
									lftBlock.readDouble(lftBlockAddr + i + 1) - Math.max(0L, UNSAFE.getLong(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2,
									lftBlock.readDouble(lftBlockAddr + i + 2) - Math.max(0L, UNSAFE.getLong(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3,
									lftBlock.readDouble(lftBlockAddr + i + 3) - Math.max(0L, UNSAFE.getLong((rghtPos + 24L))));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.max(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Subtracts Math.min(0L, x), so a negative long raises the left value: left 2.0 with right -5
	 * gives 2.0 - (-5) = 7.0, while a positive long leaves it unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				lftBlock.writeDouble(lftBlockAddr + i,
									lftBlock.readDouble(lftBlockAddr + i) - Math.min(0L, UNSAFE.getLong(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1,
									lftBlock.readDouble(lftBlockAddr + i + 1) - Math.min(0L, UNSAFE.getLong(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2,
									lftBlock.readDouble(lftBlockAddr + i + 2) - Math.min(0L, UNSAFE.getLong(rghtPos + 16L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3,
									lftBlock.readDouble(lftBlockAddr + i + 3) - Math.min(0L, UNSAFE.getLong((rghtPos + 24L))));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) - Math.min(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left slots with the right longs converted to double; old left
	 * values are never read, and left slots past rghtLen are not touched.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				// Each write stores the widened long, so right 42 becomes 42.0 in the left buffer.
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getLong(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getLong(rghtPos + 16L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getLong((rghtPos + 24L)));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				rghtPos += 8;
				i++;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies operator(leftValue, rightValue) to each pair and stores the result in the left
	 * vector. The left double is always the first argument and the widened right long the second,
	 * so (a, b) -> a - b behaves like minus.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// If a block and its position are not consistent, fall back to the slow path.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the other operations, an inconsistent snapshot here hands the whole call to
			// slowApplyAsDouble and returns. That call takes its own fence while this one is still
			// held, and this method's finally block releases the outer stamp afterwards.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// Each applyOperation call gets the element's left offset i + k and its right byte
			// address; the operator runs once per element, in element order.
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24L, lftBlock, lftBlockAddr);
				rghtPos += 32L;
				i += 4;
			}
			// The tail is skipped when the unrolled loop has already reached maxPos; doRemains
			// would do nothing then anyway, since its loop tests rghtPos < maxPos.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same element walk as applyAsDouble, but an inconsistent snapshot makes it retry with
	 * volatile reads until both pairs validate, rather than giving up. It is protected, so a
	 * subclass can change the fallback applyAsDouble uses.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object stamp = acquireFence();
		try {
			IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Work on local copies of block and position; spin on the volatile reads until they are consistent.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {

				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {

				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			int i = 0;
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// From here on the loop bounds and per-element calls match applyAsDouble, so both
			// paths give the same result for the same data.
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 16L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 24L, lftBlock, lftBlockAddr);
				rghtPos += 32L;
				i += 4;
			}
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Reads the left double at lftBlockAddr + i and the long at rghtPos, passes them to the
	 * operator in that order and writes the result back to the same left slot. It is static and
	 * keeps no state, so both apply paths share it.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, long rghtPos, BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getLong((rghtPos))));
	}

	/**
	 * Finishes one element at a time from rghtPos up to maxPos. i and rghtPos are parameter
	 * copies, so the caller's counters are not advanced by this call.
	 */
	public static void doRemains(int i, DoubleBinaryOperator operator, long rghtPos, BufferDoubleVectorBlock lftBlock, int lftBlockAddr, final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 8;
			i++;
		}
	}
}
