/*
 * Applies element-wise arithmetic from a vector of int values onto a vector of long values, always
 * writing into the left vector and reading only from the right. Each operation follows the same
 * path: take a fence from the base class, cast both vectors to their block-backed forms, check the
 * left range against the right's length, obtain a block and position for each side that
 * validateBlock accepts, turn each position into an int offset, then loop over the right's length
 * reading ints and updating longs. The fence is released in a finally block, but only when
 * acquireFence returned a non-null value. Of the apply methods, only applyAsLong has a working
 * body, and it shares applyOperation with its slow variant.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between BufferIntegerVectorBlock vector onto a BufferLongVectorBlock vector.
 */
public class BufferIntegerToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each right int to the matching left long; the int read is widened to long before being
	 * passed to addLong.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is held for the whole read, validate and write sequence and is released in the
		// finally block, so it is returned even if a cast or the index check throws.
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			// The left vector is checked against the range from 0 with the right's length before
			// any block is read, so a left vector that rejects that range fails before any element
			// is modified.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The plain getters are tried first; only if validateBlock rejects that block and
			// position pair does the code spin on the volatile getters, re-reading both together
			// until an accepted pair is seen, so block and position always come from the same
			// read.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The long positions are converted to int offsets inside their blocks; element i of
			// each vector then lives at its offset plus i, which is why only the offsets, not the
			// vectors, are used inside the loop.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// The loop runs over the right's size, not the left's, so a longer left vector keeps
			// its elements beyond that length unchanged, and an empty right vector changes
			// nothing.
			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			// acquireFence may return null, and in that case there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value, because Math.max(0, x) turns negatives into
	 * 0. Example: left [10, 10] with right [3, -5] becomes [13, 10].
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value, because Math.min(0, x) turns positives into
	 * 0. Example: left [10, 10] with right [3, -5] becomes [10, 5].
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts by adding the negated right value. Example: left [10, 10] with right [3, -5]
	 * becomes [7, 15].
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive right values, since the max clamps negatives to 0 before
	 * negation. Example: left [10, 10] with right [3, -5] becomes [7, 10].
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(lftBlockAddr + i,
						-Math.max(0, rghtBlock.readInt(rghtBlockAddr + i))
				);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative right values, so each one raises the left value by its
	 * magnitude. Example: for right -5, -Math.min(0, -5) is 5, so left [10, 10] with right [3, -5]
	 * becomes [10, 15].
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.addLong(lftBlockAddr + i,
						-Math.min(0, rghtBlock.readInt(rghtBlockAddr + i))
				);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left elements with right values instead of adding to them; the widening from int
	 * to long keeps the sign, so -5 is stored as -5L.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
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

	/**
	 * Unlike the other operations, this one does not spin when a block and position pair fails
	 * validation; it hands the whole call to slowApplyAsLong instead.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The early return still runs the finally block, so this method's fence is released
			// after slowApplyAsLong has acquired and released its own fence.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// The operator is called once per element, in index order from 0, and each result is
			// written back before the next element is read.
			for (int i = 0; i < rghtLen; ++i) {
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
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Performs the same work as applyAsLong, but waits on the volatile getters until both block
	 * and position pairs pass validateBlock instead of falling back again. It acquires its own
	 * fence, so when it is called from applyAsLong the fences nest.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			BufferLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Method to update left vector with the evaluation of binary operation with right vector.
	 *
	 * @param i              Index in vectors
	 * @param operator       Binary operator
	 * @param rghtBlock      Current block for right vector
	 * @param rghtBlockAddr  Start position of the right vector in its block
	 * @param lftBlock       Current block for left vector
	 * @param lftBlockAddr   Start position of the left vector in its block
	 */
	public static void applyOperation(
			int i,
			LongBinaryOperator operator,
			BufferIntegerVectorBlock rghtBlock,
			int rghtBlockAddr,
			BufferLongVectorBlock lftBlock,
			int lftBlockAddr) {
		// The current left long is the operator's first argument and the right int, widened to
		// long, is its second. Example: with (a, b) -> a * b, left 4 and right 3 leave 12 at that
		// left index.
		lftBlock.writeLong(
				lftBlockAddr + i,
				operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i),
						rghtBlock.readInt(rghtBlockAddr + i)
				)
		);
	}
}
