/*
 * Applies element-wise arithmetic from a float-array vector (right) into a block-backed double
 * vector (left) whose elements sit in a BufferDoubleVectorBlock at an offset derived from the
 * vector's position. Each method casts the arguments and calls checkIndex on the left with the
 * right vector's size. It then obtains a block and position pair that ABlockVector.validateBlock
 * accepts, converts the position to a block offset, and reads or writes the block at that offset
 * plus the element index. Additions and subtractions go through the block's addDouble, copying
 * through writeDouble, and operator application through readDouble followed by writeDouble. The
 * int, long and float operator variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToBufferDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		// The generic cast is unchecked, so only the raw IBlockVector type is verified here; a
		// block of another type surfaces as ClassCastException when getBlock's result is assigned
		// to BufferDoubleVectorBlock.
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// The block and position are first read through the plain getters; only when that pair
		// fails validateBlock does the method fall back to the volatile getters.
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Retries without limit, re-reading both volatile values on each pass until
			// validateBlock accepts them, so the block and position used below come from the same
			// accepted pass.
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		// getBlockPosition turns the long position into the int offset inside the block; element i
		// of the left vector is addressed at that offset plus i.
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		
		for (int i = 0; i < rghtLen; i ++) {
			// The float is widened to double before addDouble, and only the first rghtLen left
			// elements are changed.
			lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		
		for (int i = 0; i < rghtLen; i ++) {
			// Negative entries become zero before adding: right -3 adds 0, right 2 adds 2.0.
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0f, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i ++) {
			// Adds only negative entries: right -3 adds -3.0, while positive entries contribute
			// zero.
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0f, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i ++) {
			// Subtraction is done as addDouble of the negated float: left 5.0 with right 2
			// receives -2.0 and becomes 3.0.
			lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i ++) {
			// Adds the negated positive part: right 2 adds -2.0, while right -3 adds a zero and
			// leaves the left value as it was.
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0f, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i ++) {
			// -min(0, x) is the magnitude of a negative entry, so left 1.0 with right -2 becomes
			// 3.0; positive entries add zero.
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0f, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		
		for (int i = 0; i < rghtLen; i ++) {
			// writeDouble overwrites each slot with the widened float instead of adding to it.
			lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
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
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Unlike the other methods, a first validation failure hands the whole call to
		// slowApplyAsDouble, which repeats the casts and checkIndex before entering the volatile
		// retry loop; the fast path validates only once.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final float[] rghtArray = rght.getUnderlying();

		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i ++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Fallback for applyAsDouble: reads the block and position again through the plain getters,
	 * retries through the volatile getters until validateBlock accepts them, then applies the
	 * operator to each element as the fast path does.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		ArrayFloatVector rght = (ArrayFloatVector)right;
		@SuppressWarnings("unchecked")
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i ++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads the current double at offset plus i, passes it with the widened float to the operator
	 * and writes the result back to the same slot; for (a, b) -> a - b, a stored 4.0 and right 1.5
	 * leave 2.5. The read and the write are separate block calls.
	 */
	public static void applyOperation(final int i, DoubleBinaryOperator operator, final float[] rghtArray, final BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtArray[i]));
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	
}
