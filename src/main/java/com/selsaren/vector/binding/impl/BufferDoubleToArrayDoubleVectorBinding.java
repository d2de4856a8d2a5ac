/*
 * Performs element-wise binary operations where the left operand is an ArrayDoubleVector backed by
 * a double array and the right operand is a block vector whose data sits in a
 * BufferDoubleVectorBlock, and writes the results into the left array in place. Every operation
 * runs the same steps: acquire a fence, cast both operands, check the left against the right's
 * length, get a block and position that validateBlock accepts, turn the position into a block
 * address, then loop over the right's length. The fence is released in a finally block, and only
 * when acquireFence returned a non-null one. The int, long and float apply variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class BufferDoubleToArrayDoubleVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before the right vector's block and position are read and is held
		// until the element loop finishes, so every read of the block happens while it is held.
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			// Called with the right vector's length before anything is read or written; the loop
			// below writes left indices 0 to rghtLen - 1, so the left must hold at least that many
			// elements.
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			// The plain getters are tried first, and the volatile ones are used only when
			// validateBlock rejects that pair. On each pass both block and position are read
			// again, so the pair that finally validates comes from the same pass.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The address comes from the validated position, so it has to be computed after the
			// retry loop and not from the first unvalidated read.
			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			// Right element i is read at rghtBlockAddr + i and added to left index i. When rghtLen
			// is 0 the loop is skipped and the left stays unchanged.
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] += rghtBlock.readDouble(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are added: a right value of 3.0 adds 3.0, and -2.5
				// adds 0. Math.max passes NaN through, so a NaN right element makes the left
				// element NaN.
				lftArray[i] += Math.max(0, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values are added: a right value of -4.0 lowers the left
				// element by 4.0, and 1.5 adds 0.
				lftArray[i] += Math.min(0, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] -= rghtBlock.readDouble(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are subtracted: a right value of 2.0 lowers the left
				// by 2.0, and -1.0 leaves it unchanged.
				lftArray[i] -= Math.max(0, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, x) raises the left by the size of each negative value: a
				// right value of -4.0 adds 4.0 to the left, and 3.0 leaves it unchanged.
				lftArray[i] -= Math.min(0, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Only the first rghtLen left elements are overwritten; left elements past that
				// index keep their values.
				lftArray[i] = rghtBlock.readDouble(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			// Sizes are compared before the casts, so vectors of different lengths return false
			// without touching either storage, and the finally block still releases the fence.
			if (right.size() != left.size()) {
				return false;
			}

			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;

			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Comparing raw bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, which
				// differs from ==. The first mismatch returns false at once.
				if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i))
						!= Double.doubleToLongBits(lftArray[i])) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Only double-valued operators are supported by this binding.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;
			var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			// Unlike the other operations, this fast path does not spin. If the first plain read
			// fails validation, the whole operation goes to slowApplyAsDouble, which acquires its
			// own fence while this one is still held, and this method returns; the finally block
			// then releases the outer fence.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			var lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// The per-element step lives in applyOperation so that this path and
				// slowApplyAsDouble compute each element the same way.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Repeats applyAsDouble but spins on volatile reads of block and position until validateBlock
	 * accepts them, so once the pair validates it runs the loop itself and does not delegate
	 * again.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		var fence = acquireFence();
		try {
			var rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			var lft = (ArrayDoubleVector) left;
			var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			var rghtBlock = rght.getBlock();
			var rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final var rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			var lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The left element is the first operand and the right element is the second, and the result is
	 * stored back into the left. For example, with (a, b) -> a - b, a left of 5.0 and a right of
	 * 2.0 store 3.0; swapping the operands would store -3.0, so the order matters for operators
	 * that are not commutative.
	 */
	public static void applyOperation(
			int i,
			DoubleBinaryOperator operator,
			BufferDoubleVectorBlock rghtBlock,
			int rghtBlockAddr,
			double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readDouble(rghtBlockAddr + i));
	}
}
