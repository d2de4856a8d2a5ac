/*
 * Applies element-wise arithmetic from a block-backed int vector (right) onto a double array
 * vector (left), writing the results in place into left's backing array. Each arithmetic and copy
 * method follows the same path. It takes a fence, casts both arguments and checks left against
 * right's size. It then reads right's block and position, re-reading them through the volatile
 * getters until validateBlock accepts the pair, turns the position into a block address and walks
 * indices 0 to size-1. applyAsDouble differs only in handing a rejected first read to
 * slowApplyAsDouble instead of spinning itself, and the int, long and float apply variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of a vector binding managing the operation: left + right AND left = right.
 */
public class BufferIntegerToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The fence may come back null; the finally block releases it only when non-null, so an
		// exception anywhere in the try still releases a fence that was acquired.
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			// Right's length bounds the loop and is checked against left before any element is
			// written, so whatever checkIndex does for a left shorter than right happens while
			// left is still unchanged. A zero-length right runs no iterations and leaves left as
			// it was.
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The first, plain read of block and position is used as is when validateBlock accepts
			// the pair; otherwise both are read again together through the volatile getters.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Both assignments sit inside the condition so each retry tests a freshly read
				// block and position pair; the loop has no bound and no back-off, so it waits as
				// long as validateBlock keeps rejecting right's state.
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			// The long position is narrowed to an int address inside the block; element i of right
			// is then read at this address plus i.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Every int converts to double exactly, so each sum rounds at most once, in the
				// double addition; entries of left past right's length are not touched.
				lftArray[i] += (double) rghtBlock.readInt(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Negative right values are clamped to zero, so only positive ones add: right [-5,
				// 7] turns left [1, 1] into [1, 8].
				lftArray[i] += (double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Only negative values pass Math.min, so right [-5, 7] turns left [1, 1] into [-4,
				// 1].
				lftArray[i] += (double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Right [2, -3] turns left [10, 10] into [8, 13].
				lftArray[i] -= (double) rghtBlock.readInt(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Positive values are subtracted and negatives count as zero: right [4, -4] turns
				// left [0, 0] into [-4, 0].
				lftArray[i] -= (double) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting a clamped negative raises left: right [-3, 5] turns left [0, 0] into
				// [3, 0].
				lftArray[i] -= (double) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites instead of accumulating; each int widens exactly to double, and left
				// entries from right's length onward keep their old values.
				lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// The int, long and float apply forms are rejected before any fence is taken; only
		// applyAsDouble does work in this binding.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// A rejected first read hands the whole call to slowApplyAsDouble, which takes a
				// fence of its own and repeats the casts and checks. This method's fence stays
				// held meanwhile and is released by the finally block after that call returns.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}

		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fallback for applyAsDouble: the same per-element update, but it waits for a valid block and
	 * position through the volatile getters before looping. It takes no state from applyAsDouble,
	 * so it also works when called directly.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}

		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Performs an operation on a single value as defined in the operator.
	 *
	 * @param i
	 *            The index of the value.
	 * @param operator
	 *            Defines the operation to perform.
	 * @param rghtBlock
	 *            The right vector block.
	 * @param rghtBlockAddr
	 *            The address in the block.
	 * @param lftArray
	 *            The array to update.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, double[] lftArray) {
		// The int is widened to double before the operator sees it, and the result replaces left's
		// element. No bounds check happens here; the caller must have checked left and keep i
		// below right's size. With (a, b) -> a * b, left 2.5 and right 4 give 10.0.
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
	}
}
