/*
 * Applies element-wise arithmetic from a vector whose long values live in a buffer block onto a
 * vector backed by a float array, updating the left array in place. Each working operation takes a
 * fence, casts the operands, checks the left vector against the right size, and settles on a block
 * and position pair that validateBlock accepts before reading longs at consecutive offsets from
 * that position. Only left entries 0 to size-1 are touched. applyAsFloat tries a single plain read
 * and falls back to slowApplyAsFloat, and both use applyOperation for each element.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specific implementation of {@link AVectorBinding} between a {@link BufferLongVector} (right operand) and a
 * {@link ArrayFloatVector} (left operand). This vector binding supports {@link #plus(IVector, IVector)},
 * {@link #plusPositiveValues(IVector, IVector)}, {@link #plusNegativeValues(IVector, IVector)},
 * {@link #minus(IVector, IVector)}, {@link #minusPositiveValues(IVector, IVector)},
 * {@link #minusNegativeValues(IVector, IVector)} and {@link #copyFrom(IVector, IVector)} operations.
 */
@SuppressWarnings({"PMD.FieldNamingConventions"})
public class BufferLongToArrayFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The fence from acquireFence can be null, so release happens in finally and only for a
		// non-null fence, even when the loop throws.
		final Object fence = acquireFence();
		try {
			// Wrong operand types fail here with ClassCastException; the block type parameter on
			// the right is erased, so only the IBlockVector cast is checked.
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			// Checks the left vector at index 0 against the right size before any write, so a
			// check that throws changes nothing.
			lft.checkIndex(0, rghtLen);

			// Plain getters are tried first; if validateBlock rejects that pair, block and
			// position are re-read together through the volatile getters until a matching pair is
			// found, with no limit on retries.
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// The int block offset is derived from the long position, and element i comes from
			// offset plus i, so an offset of 16 reads element 2 at 18.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// The sum is computed in float, whose integers are exact only up to 2^24 in
				// magnitude, so adding 16777217 to 0 stores 16777216; an empty right vector
				// changes nothing.
				lftArray[i] += rghtBlock.readLong(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Negative right values count as 0: -3 adds nothing, 3 adds 3.
				lftArray[i] += Math.max(0, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Positive right values count as 0: 3 adds nothing, -3 adds -3.
				lftArray[i] += Math.min(0, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracts each long with the same float rounding as plus.
				lftArray[i] -= rghtBlock.readLong(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are subtracted: a left value of 5 with a right value
				// of 2 gives 3, while -2 leaves 5.
				lftArray[i] -= Math.max(0, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, v) raises the left value for negatives: 5 minus -2 gives 7,
				// and a positive right value leaves 5.
				lftArray[i] -= Math.min(0, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Replaces the first size left entries with the converted longs; entries past that
				// index are kept.
				lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		//TODO Implement me
		return false;
	}

	// Int, long and double operators are all rejected with UnsupportedOperationException, so
	// applyAsFloat is the only operator form here; the double form, in contrast, works in the
	// double-array binding.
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
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			// A single plain read is tried; if validateBlock rejects it, slowApplyAsFloat redoes
			// the whole call, and the return still passes through finally to release this call's
			// fence after the slow path has released its own.
			final long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Each element is replaced by the operator result of the left value and the right
				// long, in that order.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Slow version of the applyAsFloat() method.
	 * Used in the case the cheap and quick checking of the block id and validity fail.
	 *
	 * @param left left operand
	 * @param right right operand
	 * @param operator operator to apply to both vectors elements
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Takes a fresh fence and repeats the casts and size check, even when applyAsFloat still
		// holds its fence.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Retries with volatile reads until validateBlock accepts the pair; there is no bound
			// on attempts.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final float[] lftArray = lft.getUnderlying();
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
	 * Applies the given operator to the value at index i of the long block and the value at index
	 * i of the float array and updates the float array with the result.
	 *
	 * @param i The index in both float array and long block
	 * @param operator Operator to apply on the values
	 * @param rghtBlock Right operand
	 * @param rghtBlockAddr Block address of the right operand
	 * @param lftArray Left operand
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator,
			BufferLongVectorBlock rghtBlock, int rghtBlockAddr, float[] lftArray) {
		// The long read from the block goes in as the operator's second operand; with
		// multiplication, a left value of 2.5 and a right long of 4 store 10.0.
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
	}
}
