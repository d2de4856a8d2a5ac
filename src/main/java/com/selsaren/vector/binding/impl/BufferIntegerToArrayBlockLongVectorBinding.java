/*
 * Combines the int elements of a buffer-backed block vector into the long elements of an
 * array-backed block vector, one element at a time, changing the left vector in place. Each
 * arithmetic and copy method follows the same steps. It acquires a fence and casts both arguments
 * to block vectors. It bounds the loop by the right vector's size, then reads each side's block
 * and position, retrying with volatile reads until validateBlock accepts the pair. It then walks
 * both blocks from their in-block offsets. applyAsLong tries plain reads once and otherwise hands
 * over to slowApplyAsLong; both pass each element to applyOperation.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Internal class that handles the binding of a buffer integer vector to an array-block long vector
 * using the binary operators of vector bindings.
 *
 */
public class BufferIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence is taken before any block or position is read and is released in the finally
		// block, so it is freed even when a cast or the bounds check throws; a null fence means
		// there is nothing to release.
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			// The right vector's size drives the loop and is checked against the left vector
			// starting at index 0, so left elements at positions rghtLen and beyond are never
			// touched.
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The first attempt uses plain reads; only when that block and position pair fails
			// validation does the code loop on volatile reads until a consistent pair is seen. The
			// loop has no retry limit.
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			// getBlockPosition turns each vector's long position into an int offset inside its
			// block; element i of a vector then sits at that offset plus i.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// The int read from the right block is widened to long before addLong, so the sum
				// is done in long arithmetic: left 5 and right -3 give 2.
				lftBlock.addLong((lftBlockAddr + i), (rghtBlock.readInt((rghtBlockAddr + i))));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.max(0, x) lets only positive right values through, so -7 adds 0 and 4 adds
				// 4.
				lftBlock.addLong((lftBlockAddr + i), Math.max(0, rghtBlock.readInt((rghtBlockAddr + i))));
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
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.min(0, x) lets only negative right values through, so 4 adds 0 and -7 adds
				// -7.
				lftBlock.addLong((lftBlockAddr + i), Math.min(0, rghtBlock.readInt((rghtBlockAddr + i))));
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
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// The value is cast to long before it is negated because negating
				// Integer.MIN_VALUE in int arithmetic gives Integer.MIN_VALUE again; as a long it
				// becomes 2147483648, which is then added to the left element.
				lftBlock.addLong((lftBlockAddr + i), (-(long) rghtBlock.readInt((rghtBlockAddr + i))));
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
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.max(0, x) is never negative, so negating it as an int cannot overflow. A
				// right value of 4 subtracts 4, and -7 subtracts nothing.
				lftBlock.addLong((lftBlockAddr + i), (-Math.max(0, rghtBlock.readInt((rghtBlockAddr + i)))));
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
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.min(0, x) can be Integer.MIN_VALUE, so it is widened to long before
				// negation. A right value of -7 adds 7 to the left element, and 4 changes nothing.
				lftBlock.addLong((lftBlockAddr + i), (-(long) Math.min(0, rghtBlock.readInt((rghtBlockAddr + i)))));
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
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// writeLong overwrites the left element instead of adding to it, so after the loop
				// the first rghtLen left elements equal the right ints widened to long.
				lftBlock.writeLong((lftBlockAddr + i), (rghtBlock.readInt((rghtBlockAddr + i))));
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
		// Of the four operator forms, only the long form is implemented for this pairing; the int,
		// double and float forms throw here.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the other methods, a single failed validation does not retry here. The whole
			// operation is handed to slowApplyAsLong and this method returns. The finally block
			// still releases this method's fence, while the slow path acquires and releases its
			// own.
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				slowApplyAsLong(left, right, operator);
				return;
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				slowApplyAsLong(left, right, operator);
				return;
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Each pass reads the left long and the right int, applies the operator and writes
				// the result back into the same left slot.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the binary operator after re-reading the blocks until both of them are valid.
	 *
	 * @param left as {@link IVector}
	 * @param right as {@link IVector}
	 * @param operator as {@link LongBinaryOperator}
	 */
	protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The slow path repeats the retry loops used by plus and the other methods, so it only
			// continues once both the right and the left block validate against their positions.
			if (!(ABlockVector.validateBlock(rghtBlock, rghtPosition))) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(rghtBlock, rghtPosition)));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!(ABlockVector.validateBlock(lftBlock, lftPosition))) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!(ABlockVector.validateBlock(lftBlock, lftPosition)));
			}
			// The offsets are computed only after both blocks have validated, so they match the
			// block references used in the loop.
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
	 * Writes the result of a binary operator application on the two vectors blocks.
	 *
	 * @param i position of the index
	 * @param operator {@link LongBinaryOperator}
	 * @param rghtBlock {@link BufferIntegerVectorBlock}
	 * @param rghtBlockAddr address of the right block
	 * @param lftBlock {@link ArrayLongVector}
	 * @param lftBlockAddr address of the left block
	 */
	public static void applyOperation(final int i, final LongBinaryOperator operator,
			final BufferIntegerVectorBlock rghtBlock, final int rghtBlockAddr,
			final ArrayLongVector lftBlock, final int lftBlockAddr) {
		// The operator receives the left element's current long value first and the right int
		// widened to long second. For example, with (a, b) -> a * b, a left value of 3 and a right
		// value of 4 store 12 in the left slot.
		lftBlock.writeLong((lftBlockAddr + i), operator.applyAsLong(
				lftBlock.readLong((lftBlockAddr + i)), rghtBlock.readInt((rghtBlockAddr + i))));
	}
}
