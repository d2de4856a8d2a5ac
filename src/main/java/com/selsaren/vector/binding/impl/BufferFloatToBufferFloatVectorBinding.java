package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * This binding does element-wise arithmetic between two vectors backed by float buffer blocks. The
 * left vector is always the one that gets changed. Both arguments are cast to block vectors with
 * no check, so passing any other kind of IVector fails with ClassCastException.
 */
public class BufferFloatToBufferFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence is taken once per call, not once per element. It may be null, and the finally
		// block only releases one that was actually acquired.
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			// Only the right vector's size drives the loop. The left vector just needs to hold at
			// least that many cells, so a longer left vector is allowed and its extra cells are
			// left untouched.
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			// The plain reads of block and position can be stale or mismatched. When validateBlock
			// rejects the pair, both are reread through volatile accessors until they agree. The
			// spin has no timeout, so it only returns once some other thread has finished setting
			// up the vector.
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			// getBlockPosition turns each vector's long position into an int offset inside its own
			// block. The two offsets are separate because the vectors can start at different
			// places in different blocks.
			final int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			final int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// This adds into the left vector in place. An empty right vector makes it a no-op,
				// and the right vector is never written.
				leftCellStore.addFloat(leftPosition0 + i, rightCellStore.readFloat(rightPosition0 + i));
			}
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// Only positive right values reach the left vector. For example, a right value of
				// -2.5f adds 0, while 3f adds 3f.
				leftCellStore.addFloat(leftPosition0 + i, Math.max(0, rightCellStore.readFloat(rightPosition0 + i)));
			}
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// Only negative right values reach the left vector. For example, a right value of
				// 4f adds 0, while -1.5f adds -1.5f.
				leftCellStore.addFloat(leftPosition0 + i, Math.min(0, rightCellStore.readFloat(rightPosition0 + i)));
			}
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// Subtraction is done as adding the negated value, so the left vector keeps the
				// single addFloat write path.
				leftCellStore.addFloat(leftPosition0 + i, -rightCellStore.readFloat(rightPosition0 + i));
			}
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}
			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// Only the positive part is subtracted. For example, a right value of 3f lowers
				// the left cell by 3f, while -2f leaves it unchanged.
				leftCellStore.addFloat(leftPosition0 + i, -Math.max(0, rightCellStore.readFloat(rightPosition0 + i)));
			}
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// Subtracting the negative part raises the left cell. For example, a right value
				// of -2f adds 2f, while 5f adds 0.
				leftCellStore.addFloat(leftPosition0 + i, -Math.min(0, rightCellStore.readFloat(rightPosition0 + i)));
			}
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// This overwrites the left cells instead of adding to them. Only the first size
				// cells change when the left vector is longer.
				leftCellStore.writeFloat(leftPosition0 + i, rightCellStore.readFloat(rightPosition0 + i));
			}
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		@SuppressWarnings("unused") final Object fence = acquireFence();
		try{
			// The sizes are compared before the casts, so vectors of different lengths return
			// false without touching any block.
			if(right.size() != left.size()){
				return false;
			}
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				// Values are compared by their raw bit patterns, so NaN equals NaN when the
				// patterns match, and 0.0f does not equal -0.0f. This is stricter than ==, which
				// says the reverse in both cases.
				if(Float.floatToIntBits(rightCellStore.readFloat(rightPosition0 + i)) != Float.floatToIntBits(leftCellStore.readFloat(leftPosition0 + i))) {
					return false;
				}
			}

			return true;
		}finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsInt(
			final IVector left,
			final IVector right,
			final IntBinaryOperator operator) {
		// Only the float variant is supported. Integer, long and double operators are rejected
		// outright for float storage.
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsLong(
			final IVector left,
			final IVector right,
			final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsFloat(
			final IVector left,
			final IVector right,
			final FloatBinaryOperator operator) {
		@SuppressWarnings("unused") final Object fence = acquireFence(); //Acquire the fence once per call
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			final BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			// Unlike the other operations, this one does not spin here. Any invalid block sends
			// the whole call to slowApplyAsFloat, which starts over and does the volatile spin for
			// both vectors. Nothing has been written at this point, so the restart cannot apply
			// the operator twice to any cell.
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				/*
				the measure store has been emptied since our last load, meaning the block is either
				empty or already populated with another version of the data. We thus proceed with a
				slow mode, calling volatile fields to get values
				 */
				slowApplyAsFloat(left, right, operator);
				return;
			}

			final BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			// The right block was already found valid, but slowApplyAsFloat reloads both vectors
			// from scratch. This keeps the two vectors' block and position pairs read in the same
			// order on both paths.
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				/*
				the measure store has been emptied since our last load, meaning the block is either
				empty or already populated with another version of the data. We thus proceed with a
				slow mode, calling volatile fields to get values
				 */
				slowApplyAsFloat(left, right, operator);
				return;
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				applyOperation(i, operator, rightCellStore, rightPosition0, leftCellStore, leftPosition0);
			}
		}finally {
			if(fence != null) releaseFence(fence);
		}
	}

	/**
	 * This is the fallback for applyAsFloat. It takes its own fence and spins on volatile reads
	 * until both vectors report a valid block, then applies the operator exactly like the fast
	 * path does.
	 */
	protected void slowApplyAsFloat(
			final IVector left,
			final IVector right,
			final FloatBinaryOperator operator) {
		@SuppressWarnings("unused") final Object fence = acquireFence(); //Acquire the fence once per call
		try{
			final IBlockVector<BufferFloatVectorBlock> rightMeasureStore = (IBlockVector) right;
			final IBlockVector<BufferFloatVectorBlock> leftMeasureStore = (IBlockVector) left;
			final int size = rightMeasureStore.size();
			leftMeasureStore.checkIndex(0, size);

			BufferFloatVectorBlock rightCellStore = rightMeasureStore.getBlock();
			long rightFirstCellPosition = rightMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(rightCellStore, rightFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(rightCellStore=rightMeasureStore.getBlockVolatile(), rightFirstCellPosition=rightMeasureStore.getPositionVolatile()));
			}

			BufferFloatVectorBlock leftCellStore = leftMeasureStore.getBlock();
			long leftFirstCellPosition = leftMeasureStore.getPosition();
			if(!ABlockVector.validateBlock(leftCellStore, leftFirstCellPosition)) {
				//We need to reload the values using volatile reads
				//noinspection StatementWithEmptyBody
				do {
					//busy wait until the initialization is finished
				} while(!ABlockVector.validateBlock(leftCellStore=leftMeasureStore.getBlockVolatile(), leftFirstCellPosition=leftMeasureStore.getPositionVolatile()));
			}

			int rightPosition0 = ABlockVector.getBlockPosition(rightFirstCellPosition);
			int leftPosition0 = ABlockVector.getBlockPosition(leftFirstCellPosition);
			for (int i = 0; i < size; i++) {
				applyOperation(i, operator, rightCellStore, rightPosition0, leftCellStore, leftPosition0);
			}
		}finally {
			if(fence != null) releaseFence(fence);
		}
	}

	/**
	 * This reads left and right at offset i and writes operator(left, right) back into the left
	 * cell. The argument order matters for operators that are not commutative, such as
	 * subtraction.
	 */
	public static void applyOperation(
			int i,
			FloatBinaryOperator operator,
			BufferFloatVectorBlock rightCellStore,
			int rightPosition0,
			BufferFloatVectorBlock leftCellStore,
			int leftPosition0) {
		leftCellStore.writeFloat(
				leftPosition0 + i,
				operator.applyAsFloat(
						leftCellStore.readFloat(leftPosition0 + i),
						rightCellStore.readFloat(rightPosition0 + i)));
	}

}
