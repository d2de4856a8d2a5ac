/*
 * Applies element-wise arithmetic from a block-backed int vector (right) onto a float array vector
 * (left), updating left's backing array in place. Each arithmetic and copy method takes a fence,
 * casts the arguments and checks left against right's size. It then reads right's block and
 * position, re-reading them through the volatile getters until validateBlock accepts them,
 * converts the position to a block address and walks indices 0 to size-1. applyAsFloat instead
 * passes a rejected first read to slowApplyAsFloat, and the int, long and double apply variants
 * throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of a vector binding managing the operation: left + right AND left = right.
 */
public class BufferIntegerToArrayFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// A null fence is allowed and simply skipped on release; a non-null one is released in
		// finally even when a cast or the index check throws.
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayFloatVector lft = (ArrayFloatVector) left;
			int rghtLen = rght.size();
			// The loop length comes only from right, so left must hold at least that many
			// elements; the check runs before the first write, and an empty right leaves left
			// unchanged.
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getters are tried first; the volatile re-read below runs only when this
			// pair fails validation.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Block and position are re-read together on each pass so a block from one read is
				// never paired with a position from another; the wait is unbounded while
				// validation fails.
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Spin until a consistent block and position are read
				}
			}
			// The position is turned into an int offset in the block, and right's element i sits
			// at offset plus i.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// An int converts to float exactly only up to magnitude 2^24; 16777217 becomes
				// 16777216.0f, so large right values are rounded before the addition, and the
				// float sum is rounded again.
				lftArray[i] += (float) rghtBlock.readInt(rghtBlockAddr + i);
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
			ArrayFloatVector lft = (ArrayFloatVector) left;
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
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Math.max keeps only positive values: right [-2, 3] turns left [1, 1] into [1,
				// 4].
				lftArray[i] += (float) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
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
			ArrayFloatVector lft = (ArrayFloatVector) left;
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
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Math.min keeps only negative values: right [-2, 3] turns left [1, 1] into [-1,
				// 1].
				lftArray[i] += (float) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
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
			ArrayFloatVector lft = (ArrayFloatVector) left;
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
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// The same float rounding as plus applies to each subtracted int; right [2, -3]
				// turns left [5, 5] into [3, 8].
				lftArray[i] -= (float) rghtBlock.readInt(rghtBlockAddr + i);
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
			ArrayFloatVector lft = (ArrayFloatVector) left;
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
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Right [6, -6] turns left [0, 0] into [-6, 0], since negatives are clamped to
				// zero before subtracting.
				lftArray[i] -= (float) Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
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
			ArrayFloatVector lft = (ArrayFloatVector) left;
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
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, v) adds the magnitude of negatives only: right [-6, 6] turns
				// left [0, 0] into [6, 0].
				lftArray[i] -= (float) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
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
			ArrayFloatVector lft = (ArrayFloatVector) left;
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
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// The implicit int to float conversion can round values beyond 2^24, so a copied
				// element may differ from the int it came from; left entries past right's length
				// are left as they were.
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// Double operators are rejected here; on this pair only applyAsFloat performs the
		// operation.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayFloatVector lft = (ArrayFloatVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// When the first read fails validation, the call restarts in slowApplyAsFloat,
				// which acquires and releases its own fence while this one is still held until the
				// finally block below.
				slowApplyAsFloat(left, right, operator);
				return;
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}

		} finally {
			if (fence != null)
				releaseFence(fence);
		}
	}

	/**
	 * Retry path for applyAsFloat, spinning on the volatile getters until block and position
	 * validate and then applying the operator element by element; it needs no state from its
	 * caller.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			ArrayFloatVector lft = (ArrayFloatVector) left;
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
			float[] lftArray = lft.getUnderlying();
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
	public static void applyOperation(int i, FloatBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, float[] lftArray) {
		// The int is converted to float, rounding past 2^24, before the operator runs, and the
		// result overwrites left's element. Bounds are the caller's responsibility. With (a, b) ->
		// a + b, left 0.5f and right 3 give 3.5f.
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
	}
}
