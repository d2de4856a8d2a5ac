/*
 * Applies element-wise arithmetic from a vector whose long values live in a buffer block onto a
 * vector backed by a double array, writing the results into the left array in place. Each working
 * operation takes a fence from the base binding, casts both operands, checks the left vector
 * against the right vector's size, then obtains a block and position pair that validateBlock
 * accepts before reading longs at consecutive offsets. Only left entries 0 to size-1 change.
 * applyAsDouble tries one plain read and hands off to slowApplyAsDouble when validation fails, and
 * both use applyOperation for each element.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specific implementation of {@link AVectorBinding} between a {@link BufferLongVector} (right operand) and a
 * {@link ArrayDoubleVector} (left operand). This vector binding supports {@link #plus(IVector, IVector)},
 * {@link #plusPositiveValues(IVector, IVector)}, {@link #plusNegativeValues(IVector, IVector)},
 * {@link #minus(IVector, IVector)}, {@link #minusPositiveValues(IVector, IVector)},
 * {@link #minusNegativeValues(IVector, IVector)} and {@link #copyFrom(IVector, IVector)} operations.
 */
@SuppressWarnings({"PMD.FieldNamingConventions"})
public class BufferLongToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may yield null, which is why the finally block releases the fence only when
		// it is non-null; each working operation in this class follows the same acquire, try,
		// release pattern.
		final Object fence = acquireFence();
		try {
			// A right operand that is not a block vector, or a left operand that is not an
			// ArrayDoubleVector, fails here with ClassCastException; the generic block type on the
			// right is erased and so is not checked at runtime.
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			// The left vector is checked against index 0 and the right size before anything is
			// written, so a check that throws leaves the left array unchanged.
			lft.checkIndex(0, rghtLen);

			// The first read uses the plain getters; only when validateBlock rejects that pair
			// does the loop re-read both through the volatile getters, repeating with no limit
			// until a pair is accepted, so the block and position used below always belong
			// together.
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// getBlockPosition turns the long position into an int offset inside the block;
			// element i is then read at that offset plus i, so an offset of 8 reads element 3 at
			// 11.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final double[] lftArray = lft.getUnderlying();
			// Each long widens to double before the add, and values beyond 2^53 in magnitude can
			// round, so 2^53+1 is added as 2^53; an empty right vector leaves the array untouched.
			for (int i = 0; i < rghtLen; i++) {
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Math.max with 0 keeps only positive right values: a right value of -5 adds 0,
				// while 7 adds 7.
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Math.min with 0 keeps only negative right values: a right value of 7 adds 0,
				// while -5 adds -5.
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Same traversal as plus but subtracting; the double rounding of large longs
				// applies here as well.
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Positive right values are subtracted and negatives ignored: with a left value of
				// 10, a right value of 4 gives 6, and -4 leaves 10.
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, v) adds the magnitude of negative values: 10 minus -4 gives
				// 14, while a positive right value leaves 10.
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
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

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
			final double[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				// Overwrites instead of accumulating: the first size slots lose their previous
				// contents, and any left slots past the right size keep theirs.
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

	// Int operators are rejected with UnsupportedOperationException; of the four operator forms,
	// only applyAsDouble does any work in this binding.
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
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			// Unlike the arithmetic operations, only one plain read is tried here; a rejected pair
			// sends the whole call to slowApplyAsDouble, and the return still runs the finally
			// block, so this call's fence is released after the slow path has taken and released
			// its own.
			final long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// The operator receives the current left value first and the right long second,
				// and its result replaces the left value.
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
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slow version of the applyAsDouble() method.
	 * Used in the case the cheap and quick checking of the block id and validity fail.
	 *
	 * @param left left operand
	 * @param right right operand
	 * @param operator operator to apply to both vectors elements
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// Repeats the casts and the size check from the start and takes its own fence, even when
		// applyAsDouble still holds one.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> rght
					= (IBlockVector<BufferLongVectorBlock>) right;
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Same retry as the arithmetic operations: volatile re-reads until validateBlock
			// accepts the pair, with no cap on attempts.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			final double[] lftArray = lft.getUnderlying();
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
	 * i of the double array and updates the double array with the result.
	 *
	 * @param i The index in both double array and long block
	 * @param operator Operator to apply on the values
	 * @param rghtBlock Right operand
	 * @param rghtBlockAddr Block address of the right operand
	 * @param lftArray Left operand
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator,
			BufferLongVectorBlock rghtBlock, int rghtBlockAddr, double[] lftArray) {
		// Being public and static, this needs no binding instance; with an adding operator, a left
		// value of 1.5 and a right long of 2 store 3.5.
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
	}
}
