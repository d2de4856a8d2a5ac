package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds a float array vector (right) to a block-backed direct float vector (left). Every operation
 * writes into left's off-heap memory element by element, reading right from its backing float
 * array. The right operand must be an ArrayFloatVector and the left an IBlockVector of
 * DirectFloatVectorBlock, or the casts throw ClassCastException.
 */
public class ArrayFloatToDirectFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		// Left must hold at least rght.size() elements from index 0; any extra left elements are
		// left untouched.
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		// The shift of 2 matches the 4-byte float stride used below; lftPos is a raw memory
		// address, not an index.
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		// The unrolled loop advances 16 bytes per pass and reads rghtArray[i] to rghtArray[i + 3],
		// so it relies on maxUnroll leaving a full group of four before maxPos; the tail loop
		// handles the rest. For example, with 10 elements, eight are handled four at a time and
		// two one by one.
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtArray[i]);
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + rghtArray[i + 3]);
			lftPos += 4L * 4;
			i += 4;
		}

		// Set remaining values, if there are so, one by one.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtArray[i]);
			lftPos += 4L;
			i += 1;
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putFloat(
					lftPos + 4L,
					UNSAFE.getFloat(lftPos + 4L) + Math.max(0, rghtArray[i + 1])
					);
			UNSAFE.putFloat(
					lftPos + 8L,
					UNSAFE.getFloat(lftPos + 8L) + Math.max(0, rghtArray[i + 2])
					);
			UNSAFE.putFloat(
					lftPos + 12L,
					UNSAFE.getFloat(lftPos + 12L) + Math.max(0, rghtArray[i + 3])
					);
			lftPos += 4L * 4;
			i += 4;
		}

		// Set remaining values, if there are so, one by one.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtArray[i]));

			lftPos += 4L;
			i += 1;
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putFloat(
					lftPos + 4L,
					UNSAFE.getFloat(lftPos + 4L) + Math.min(0, rghtArray[i + 1])
					);
			UNSAFE.putFloat(
					lftPos + 8L,
					UNSAFE.getFloat(lftPos + 8L) + Math.min(0, rghtArray[i + 2])
					);
			UNSAFE.putFloat(
					lftPos + 12L,
					UNSAFE.getFloat(lftPos + 12L) + Math.min(0, rghtArray[i + 3])
					);
			lftPos += 4L * 4;
			i += 4;
		}

		// Set remaining values, if there are so, one by one.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtArray[i]));

			lftPos += 4L;
			i += 1;
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtArray[i]);
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - rghtArray[i + 3]);
			lftPos += 4L * 4;
			i += 4;
		}

		// Set remaining values, if there are so, one by one.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtArray[i]);

			lftPos += 4L;
			i += 1;
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putFloat(
					lftPos + 4L,
					UNSAFE.getFloat(lftPos + 4L) - Math.max(0, rghtArray[i + 1])
					);
			UNSAFE.putFloat(
					lftPos + 8L,
					UNSAFE.getFloat(lftPos + 8L) - Math.max(0, rghtArray[i + 2])
					);
			UNSAFE.putFloat(
					lftPos + 12L,
					UNSAFE.getFloat(lftPos + 12L) - Math.max(0, rghtArray[i + 3])
					);
			lftPos += 4L * 4;
			i += 4;
		}

		// Set remaining values, if there are so, one by one.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtArray[i]));

			lftPos += 4L;
			i += 1;
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putFloat(
					lftPos + 4L,
					UNSAFE.getFloat(lftPos + 4L) - Math.min(0, rghtArray[i + 1])
					);
			UNSAFE.putFloat(
					lftPos + 8L,
					UNSAFE.getFloat(lftPos + 8L) - Math.min(0, rghtArray[i + 2])
					);
			UNSAFE.putFloat(
					lftPos + 12L,
					UNSAFE.getFloat(lftPos + 12L) - Math.min(0, rghtArray[i + 3])
					);
			lftPos += 4L * 4;
			i += 4;
		}

		// Set remaining values, if there are so, one by one.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtArray[i]));

			lftPos += 4L;
			i += 1;
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			UNSAFE.putFloat(lftPos, rghtArray[i]);
			UNSAFE.putFloat(lftPos + 4L, rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + 8L, rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + 12L, rghtArray[i + 3]);
			lftPos += 4L * 4;
			i += 4;
		}

		// Set remaining values, if there are so, one by one.
		while (lftPos < maxPos) {
			UNSAFE.putFloat(lftPos, rghtArray[i]);
			lftPos += 4L;
			i += 1;
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared before the casts, so vectors of different lengths return false
		// whatever their concrete types are.
		if (right.size() != left.size()) {
			return false;
		}
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		// The end address is the start plus rghtLen * 4 bytes, shifting by 2 because each float is
		// 4 bytes; for example 10 elements give 40 bytes.
		final long maxUnroll = lftPos + ((long) rghtLen << 2);

		int i = 0;
		while (lftPos < maxUnroll) {
			// Bit patterns are compared rather than float values, so two NaNs with the same bits
			// count as equal, while 0.0 and -0.0 do not.
			if (Float.floatToIntBits(rghtArray[i]) != Float.floatToIntBits(UNSAFE.getFloat(lftPos))) {
				return false;
			}
			lftPos += 4L;
			i += 1;
		}
		return true;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Only float operators are supported for this pairing; the int, long and double variants
		// always throw.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// When the block is not yet valid, the work is delegated to the slow path, which
			// rereads block and position with volatile reads and spins until they validate.
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 4L);
			applyOperation(i + 2, operator, rghtArray, lftPos + 8L);
			applyOperation(i + 3, operator, rghtArray, lftPos + 12L);

			lftPos += 4L * 4;
			i += 4;
		}

		// Do remaining values, if there are some, one by one.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Slower implementation that waits until the block and the position are valid before iterating.
	 * This handles the case where the vector block has grown.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator){
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		/*
		 * Get lft block info for the first element
		 * We must use the same block and offset because we assume that lft contains rght.size() elements
		 */

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// we may be called when the block has been grown, and if the values had been set by other threads before
		// then we need to test the block/position until they are not null
		if(!ABlockVector.validateBlock(lftBlock, lftPosition))
		{
			// lets volatile wait that the block and position are set correctly
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {};
		}

		final float[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 4 * 4);

		int i = 0;

		while (lftPos < maxUnroll) {
			// unroll explicitly the loop with 4 iterations
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 4L);
			applyOperation(i + 2, operator, rghtArray, lftPos + 8L);
			applyOperation(i + 3, operator, rghtArray, lftPos + 12L);

			lftPos += 4L * 4;
			i += 4;
		}

		// Do remaining values, if there are some, one by one.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}

	}

	/**
	 * Apply the operation with explicit calls.
	 */
	public static void applyOperation(int i, final FloatBinaryOperator operator,
			final float[] rghtArray,
			long lftPos) {
		UNSAFE.putFloat(
				lftPos,
				operator.applyAsFloat(
						UNSAFE.getFloat(lftPos),
						rghtArray[i]));
	}

	/** Do remaining values (if the array length is not a multiple of 4) */
	public static void doRemains(int i, final FloatBinaryOperator operator, final float[] rghtArray, long lftPos,
			final long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtArray, lftPos);

			lftPos += 4L;
			i += 1;
		}
	}
}
