/*
 * Applies element-wise updates from a float array vector (right) to the double elements of a block
 * vector (left), writing into left in place. Each operation first casts both arguments and passes
 * right's length, with start 0, to left.checkIndex. It then resolves left's backing
 * ArrayDoubleVector block and position, turns the position into a start offset inside that block,
 * and walks right's float array so that element i updates block offset start + i, widening each
 * float to double. applyAsDouble reads the block and position once through the plain getters; when
 * validateBlock rejects them it hands off to slowApplyAsDouble, which retries through the volatile
 * getters. Only the double operator variant is supported; the int, long and float variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between double and float operations on block vectors
 */
@SuppressWarnings("unchecked")
public class ArrayFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {


	@Override
	public void plus(IVector left, IVector right) {
		// The casts set the contract: right must be an ArrayFloatVector and left a block vector
		// over ArrayDoubleVector blocks. Any other type fails with ClassCastException before left
		// is written.
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		// Runs before the block is resolved, with start 0 and right's length. With an empty right
		// the loop below does nothing, but this check and the block lookup still run.
		lft.checkIndex(0,rghtLen);

		// The plain getters are tried first. If validateBlock rejects the block and position read
		// together, both are re-read through the volatile getters until a pair passes, so the
		// writes below use a block and position that were accepted together.
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		// Only the first size() entries of the backing array are read, starting at index 0.
		final float[] rghtArray = rght.getUnderlying();

		// Offset of left's first element inside the block. Right element i goes to offset start +
		// i; for example, start 5 with three right values touches offsets 5, 6 and 7 of the same
		// block.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Each float widens to double before it is added to the existing block value.
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Math.max(0, x) resolves to the float overload and keeps only the positive part:
			// right [-2.5, 3] adds 0 and 3.
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Only the negative part is added: right [-2.5, 3] adds -2.5 and 0.
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Subtraction is done by adding the widened, negated value, so each left element drops
			// by the matching right value.
			lftBlock.addDouble(lftBlockAddr + i, -((double)rghtArray[i]));
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Subtracts only the positive part: right [-2.5, 3] subtracts 0 and 3.
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Negating min(0, x) subtracts only the negative part, which raises left: right [-2.5,
			// 3] adds 2.5 and 0.
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Overwrites rather than adds. Block entries at or past start + right length are not
			// touched.
			lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only applyAsDouble handles operators here; the int, long and float variants throw on every
	 * call.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		// Fast path: the block and position are read once through the plain getters, with no
		// retry.
		final ArrayDoubleVector lftBlock = lft.getBlock();

		final long lftPosition = lft.getPosition();
		// A pair that fails validateBlock is not retried here. slowApplyAsDouble redoes the casts
		// and checks and runs the retry loop, and the return keeps elements from being updated
		// twice.
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same as {@link #applyAsDouble} with "consistency loop" for blocks instead of direct {@link IBlockVector#getBlock()} and {@link IBlockVector#getPosition()}.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		// Unlike the fast path, this loops through the volatile getters until validateBlock
		// accepts the pair, then applies the operator the same way.
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Read-modify-write of one element: the current left value is the operator's first argument
	 * and the widened right float the second, and the result replaces the left value. For example,
	 * with (a, b) -> a * b, left 2.0 and right 3f give 6.0. Being static, it needs no binding
	 * instance.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final float[] rghtArray,
			final ArrayDoubleVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i,operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i),rghtArray[i]));
	}

}
