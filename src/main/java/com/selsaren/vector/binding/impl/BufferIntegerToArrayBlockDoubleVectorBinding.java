/*
 * Adds, subtracts, copies or combines a right vector of int elements held in a buffer block into a
 * left vector of double elements held in an array block, one element at a time over the right
 * vector's length. Every operation runs between acquireFence and a releaseFence in finally, and
 * follows the same path. It reads each side's block and position, falls back to the volatile
 * getters until validateBlock accepts the pair, turns both positions into start offsets with
 * getBlockPosition, and then loops. applyAsDouble is the one exception: it sends a failed plain
 * read to slowApplyAsDouble instead of retrying. The int, long and float apply variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import static com.selsaren.vector.impl.ABlockVector.getBlockPosition;
import static com.selsaren.vector.impl.ABlockVector.validateBlock;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Pairs a BufferIntegerVectorBlock source (right) with an ArrayDoubleVector destination (left);
 * only the left vector is written.
 */
public class BufferIntegerToArrayBlockDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null, so release is conditional; the finally block still
		// releases a non-null fence when a cast, checkIndex or a block access throws.
		final Object fence = acquireFence();
		try {
			// The generic casts only check IBlockVector itself; a block of another element type
			// surfaces as a ClassCastException when getBlock's result is assigned below.
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			// The right vector's size sets the loop count, so a longer left vector keeps its
			// elements past that length unchanged; a size of zero writes nothing.
			final int rghtLen = rght.size();

			// The left vector is checked against the right's length before any block is read or
			// written.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			// Plain reads are tried first; only when validateBlock rejects the pair does the loop
			// below switch to the volatile getters.
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				// Block and position are re-read together on each pass so a matching pair is used;
				// the loop has no bound and spins until validation succeeds.
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// The left side is validated after the right one, each with its own retry loop, so
			// both pairs are settled before any offsets are taken.
			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			// Offsets are derived only from validated positions; index i then addresses element i
			// of each vector relative to its own start.
			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// Each int is widened to double before being added, and every int value is exact
				// as a double.
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// Negative entries count as zero, so a right value of -3 adds 0.0 and a value of 5
				// adds 5.0.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// Only negative entries pass, so a right value of -3 adds -3.0 and a value of 5
				// adds 0.0.
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// The negation happens in int arithmetic before widening, so Integer.MIN_VALUE
				// stays negative and -2147483648.0 is added rather than subtracted.
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// Negative entries are clamped to zero before negation, so 7 subtracts 7.0 and -3
				// leaves the left element as it was.
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// Only negative entries are subtracted, so -3 adds 3.0 and 5 adds nothing; with
				// Integer.MIN_VALUE the int negation yields -2147483648.0, which is added.
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// Unlike the arithmetic methods this overwrites the left element with the widened
				// int, so its earlier value is discarded.
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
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
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// No retry loop runs here; an invalid right pair hands the whole call to the slow
			// path, and the return still passes through this method's finally.
			if (!validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// Same hand-off for the left side, so a right block already read here is not carried
			// over to the slow path.
			if (!validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
			for (int i = 0; i < rghtLen; ++i) {
				// Each element goes through applyOperation, which passes the current left value
				// and the right int to the operator.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Slow path when the blocks are not valid anymore.<br>
	 *
	 * The local variables cannot be reused, thus requiring us to revalidate the blocks.
	 */
	protected void slowApplyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator) {
		// This fence is taken while the caller's fence is still held; each is released in its own
		// finally.
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			// Unlike applyAsDouble, this path keeps retrying with the volatile getters instead of
			// giving up on a failed validation.
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!validateBlock(lftBlock, lftPosition));
			}

			final int rghtBlockAddr = getBlockPosition(rghtPosition);
			final int lftBlockAddr = getBlockPosition(lftPosition);

			// Apply the operation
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
	 * Static per-element step shared by applyAsDouble and slowApplyAsDouble; the caller's loop
	 * supplies i and the validated offsets.
	 */
	public static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final BufferIntegerVectorBlock rghtBlock,
			final int rghtBlockAddr,
			final ArrayDoubleVector lftBlock,
			final int lftBlockAddr) {
		// The left element is the operator's first argument and the widened right int its second;
		// with (a, b) -> a * b, a left value of 2.5 and a right value of 4 leave 10.0 at that
		// index.
		lftBlock.writeDouble(
				lftBlockAddr + i,
				operator.applyAsDouble(
						lftBlock.readDouble(lftBlockAddr + i),
						rghtBlock.readInt(rghtBlockAddr + i)));
	}

}
