/*
 * Combines a right vector, whose int elements are read by raw address through UNSAFE, into a left
 * vector of long slots, element by element and in place on the left. Every operation follows one
 * path. It takes a fence from acquireFence and casts both arguments to block vectors. It checks
 * the left against the right's size and gets a block/position pair for each side that
 * validateBlock accepts. It then derives the right's start address and end limits, runs a four-way
 * unrolled loop followed by a one-element tail loop, and releases any fence it took in finally.
 * The left is addressed by slot index (lftBlockAddr + i), the right in bytes, 4 per int.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding that applies the values of a direct integer block vector onto an array-backed long block vector.
 */
public class DirectIntegerToArrayBlockLongVectorBinding extends AVectorBinding {
	/**
	 * Adds each right int, widened to long, to the left slot at the same index. The sum is taken
	 * in long arithmetic, so a right value of Integer.MAX_VALUE adds in full rather than wrapping
	 * as an int would. Left slots past the right's length keep their values.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null, which is why finally releases only a non-null fence.
		// Taking it before the try means a throw from acquireFence itself never reaches
		// releaseFence.
		final Object fence = acquireFence();
		try {
			// Because of erasure, this cast fails with ClassCastException only if right is not an
			// IBlockVector. A block of another type fails later, when getBlock's result is
			// assigned.
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			// Runs before any block is read or written, so if it throws, the left vector is
			// unchanged.
			lft.checkIndex(0, rghtLen);

			// Spin until a consistent block/position pair is read
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getters are tried first. Only if validateBlock rejects that pair does the
			// loop re-read through the volatile getters, and each pass assigns block and position
			// together, so the accepted pair always comes from one pass.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The loop's only exit is validateBlock returning true, so it keeps spinning for
				// as long as the pair is rejected.
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			// The left pair is settled the same way, after the right one.
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// rghtPos is a raw address handed to UNSAFE.getInt, while lftBlockAddr is a slot index
			// into the left block. The two cursors advance at different rates: 4 bytes versus one
			// slot per element.
			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// maxPos bounds the whole run and maxUnroll the part done four at a time; both are
			// compared against the same byte addresses as rghtPos.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			long currentRightPos = rghtPos;
			int i = 0;
			// For example, with maxUnroll 32 bytes and maxPos 40 bytes past rghtPos, this loop
			// runs twice and covers elements 0 to 7, ending with i at 8 and currentRightPos at
			// rghtPos + 32. The tail loop then handles elements 8 and 9.
			for (; currentRightPos < maxUnroll; currentRightPos += 16, i += 4) {
				// Each line reads a left slot, adds the widened int at the matching byte offset
				// (0, 4, 8 or 12) and writes back. Together the four lines cover slots i to i + 3.
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getInt(currentRightPos));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) + UNSAFE.getInt(currentRightPos + 4));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) + UNSAFE.getInt(currentRightPos + 8));
				lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) + UNSAFE.getInt(currentRightPos + 12));
			}

			// Continues from the same currentRightPos and i the unrolled loop stopped at, one int
			// per pass, so no element is processed twice or skipped.
			for (; currentRightPos < maxPos; currentRightPos += 4, i++) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + UNSAFE.getInt(currentRightPos));
			}
		} finally {
			// Runs even when a cast, checkIndex or a write throws, so a fence taken above is
			// always released.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as plus, but each right value is first clamped with Math.max(0, x), so negatives
	 * add nothing. A left of 10 stays 10 with a right of -5 and becomes 17 with a right of 7.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			long currentRightPos = rghtPos;
			int i = 0;
			for (; currentRightPos < maxUnroll; currentRightPos += 16, i += 4) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(currentRightPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) + Math.max(0, UNSAFE.getInt(currentRightPos + 4)));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) + Math.max(0, UNSAFE.getInt(currentRightPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) + Math.max(0, UNSAFE.getInt(currentRightPos + 12)));
			}

			for (; currentRightPos < maxPos; currentRightPos += 4, i++) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(currentRightPos)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Clamps with Math.min(0, x), so only negative right values change the left. A left of 10
	 * becomes 5 with a right of -5 and stays 10 with a right of 7.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			long currentRightPos = rghtPos;
			int i = 0;
			for (; currentRightPos < maxUnroll; currentRightPos += 16, i += 4) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(currentRightPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getInt(currentRightPos + 4)));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getInt(currentRightPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getInt(currentRightPos + 12)));
			}

			for (; currentRightPos < maxPos; currentRightPos += 4, i++) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(currentRightPos)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each widened right int from the left slot. A left of 3 and a right of -4 give 7,
	 * computed in long so no int wrap occurs.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			long currentRightPos = rghtPos;
			int i = 0;
			for (; currentRightPos < maxUnroll; currentRightPos += 16, i += 4) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getInt(currentRightPos));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) - UNSAFE.getInt(currentRightPos + 4));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) - UNSAFE.getInt(currentRightPos + 8));
				lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) - UNSAFE.getInt(currentRightPos + 12));
			}

			for (; currentRightPos < maxPos; currentRightPos += 4, i++) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - UNSAFE.getInt(currentRightPos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part. A right of 7 takes a left of 10 to 3; a right of -5 leaves
	 * it at 10.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			long currentRightPos = rghtPos;
			int i = 0;
			for (; currentRightPos < maxUnroll; currentRightPos += 16, i += 4) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(currentRightPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getInt(currentRightPos + 4)));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getInt(currentRightPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getInt(currentRightPos + 12)));
			}

			for (; currentRightPos < maxPos; currentRightPos += 4, i++) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(currentRightPos)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, x), so a negative right value raises the left. A right of -5 takes 10
	 * to 15, while positive values leave it unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			long currentRightPos = rghtPos;
			int i = 0;
			for (; currentRightPos < maxUnroll; currentRightPos += 16, i += 4) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(currentRightPos)));
				lftBlock.writeLong(lftBlockAddr + i + 1, lftBlock.readLong(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getInt(currentRightPos + 4)));
				lftBlock.writeLong(lftBlockAddr + i + 2, lftBlock.readLong(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getInt(currentRightPos + 8)));
				lftBlock.writeLong(lftBlockAddr + i + 3, lftBlock.readLong(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getInt(currentRightPos + 12)));
			}

			for (; currentRightPos < maxPos; currentRightPos += 4, i++) {
				lftBlock.writeLong(lftBlockAddr + i, lftBlock.readLong(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(currentRightPos)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left slots 0 to size - 1 with the right ints sign-extended to long, so -1 becomes
	 * -1L. Slots beyond the right's length keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			long currentRightPos = rghtPos;
			int i = 0;
			for (; currentRightPos < maxUnroll; currentRightPos += 16, i += 4) {
				// The old left value is never read here; it is simply replaced.
				lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getInt(currentRightPos));
				lftBlock.writeLong(lftBlockAddr + i + 1, UNSAFE.getInt(currentRightPos + 4));
				lftBlock.writeLong(lftBlockAddr + i + 2, UNSAFE.getInt(currentRightPos + 8));
				lftBlock.writeLong(lftBlockAddr + i + 3, UNSAFE.getInt(currentRightPos + 12));
			}

			for (; currentRightPos < maxPos; currentRightPos += 4, i++) {
				lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getInt(currentRightPos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false for any pair, without reading either vector or taking a fence.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Of the operator forms, only the LongBinaryOperator one is implemented here. The int, double
	 * and float forms throw UnsupportedOperationException before touching either vector.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Stores operator(leftValue, rightValue) into each left slot. Unlike the arithmetic methods,
	 * it does not spin when the first plain read of a pair is rejected; it hands the whole call to
	 * slowApplyAsLong and returns.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsLong takes its own fence and redoes the size check and both reads,
				// spinning until they are accepted. The return ends this method, and the finally
				// here still releases the outer fence.
				slowApplyAsLong(left, right, operator);
				return;
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Reached only after the right pair was accepted, yet the fallback starts over
				// from both vectors, so nothing read here is reused.
				slowApplyAsLong(left, right, operator);
				return;
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			long currentRightPos = rghtPos;
			while (currentRightPos < maxUnroll) {
				applyOperation(i, operator, currentRightPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, currentRightPos + 4, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, currentRightPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, currentRightPos + 12, lftBlock, lftBlockAddr);
				i += 4;
				currentRightPos += 16;
			}

			// When maxPos equals maxUnroll, the unrolled loop has covered every element and the
			// tail call is skipped. Otherwise doRemains carries on from the current i and address.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, currentRightPos, lftBlock, lftBlockAddr, maxPos);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Spinning form of applyAsLong: the same element walk, except that a rejected pair is re-read
	 * through the volatile getters until validateBlock accepts it, rather than being handed on.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			final long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			long currentRightPos = rghtPos;
			while (currentRightPos < maxUnroll) {
				applyOperation(i, operator, currentRightPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, currentRightPos + 4, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, currentRightPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, currentRightPos + 12, lftBlock, lftBlockAddr);
				i += 4;
				currentRightPos += 16;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, currentRightPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Handles one element. operator gets the current left slot value as its first argument and the
	 * right int at currentRightPos, widened to long, as its second, and the result replaces the
	 * left slot. Order matters for non-commutative operators: subtraction yields left minus right.
	 */
	public static void applyOperation(final int i, final LongBinaryOperator operator, long currentRightPos, final ArrayLongVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeLong(lftBlockAddr + i,
				operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), UNSAFE.getInt(currentRightPos)));
	}

	/**
	 * Steps 4 bytes and one slot per element until currentRightPos reaches maxPos, and does
	 * nothing if it is already at or past it. i and currentRightPos are parameters, so the
	 * caller's counters are not changed.
	 */
	public static void doRemains(int i, LongBinaryOperator operator, long currentRightPos, ArrayLongVector lftBlock, int lftBlockAddr, long maxPos) {
		while (currentRightPos < maxPos) {
			applyOperation(i, operator, currentRightPos, lftBlock, lftBlockAddr);
			currentRightPos += 4;
			++i;
		}
	}
}
