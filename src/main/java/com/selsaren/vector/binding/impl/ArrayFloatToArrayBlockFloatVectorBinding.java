/*
 * Applies element-wise updates from a float array vector (right) to the float elements of a block
 * vector (left) in place, with no widening. Each operation casts both arguments and passes right's
 * length, with start 0, to left.checkIndex. It then resolves left's backing ArrayFloatVector block
 * and position, converts the position to a start offset in that block, and updates block offset
 * start + i from right element i. applyAsFloat reads the block and position once and defers to
 * slowApplyAsFloat, which retries through the volatile getters, when validateBlock rejects them.
 * equals compares bit patterns, and the int, long and double operator variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for float operations on block vectors
 */
@SuppressWarnings("unchecked")
public class ArrayFloatToArrayBlockFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// Right must be an ArrayFloatVector and left a block vector over ArrayFloatVector blocks.
		// Any other type fails with ClassCastException before left is written.
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		// Runs before the block is resolved, with start 0 and right's length. An empty right still
		// goes through this check and the block lookup, then the loop does nothing.
		lft.checkIndex(0,rghtLen);

		// The plain getters are tried first. If validateBlock rejects the pair, block and position
		// are re-read together through the volatile getters until a pair passes, so later writes
		// never mix a block with a position from a different read.
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();

		// Start offset of left inside the block. Right element i lands at start + i; start 5 with
		// three right values touches offsets 5, 6 and 7.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Plain float addition with no widening, so each sum is rounded to float precision.
			lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
			// Math.max(0, x) uses the float overload and keeps only the positive part: right
			// [-2.5, 3] adds 0 and 3.
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
			// Negating a float is exact, so this lowers each left element by the matching right
			// value.
			lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
			// Overwrites rather than adds. Entries at or past start + right length keep their
			// values.
			lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared before any cast, so vectors of different length return false even
		// when they are not the expected types.
		if(right.size() != left.size()) {
			return false;
		}
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
			// floatToIntBits maps every NaN to one pattern and keeps the sign of zero. NaN
			// therefore equals NaN here, while 0.0f and -0.0f differ. The first mismatch returns
			// false.
			if(Float.floatToIntBits(rghtArray[i]) != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only applyAsFloat handles operators here; the int, long and double variants throw on every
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		// Fast path: the block and position are read once through the plain getters, with no
		// retry.
		final ArrayFloatVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		// A rejected pair is not retried here. The slow path repeats the casts and checks and
		// loops until a pair passes, and the return keeps elements from being updated twice.
		if (!ABlockVector.validateBlock(lftBlock,lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final float[] rghtArray = rght.getUnderlying();

		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Fallback for applyAsFloat: it repeats the casts and checkIndex, then re-reads block and
	 * position through the volatile getters until validateBlock accepts them, and only then
	 * applies the operator to every element.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;

		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,rghtLen);

		ArrayFloatVector lftBlock = lft.getBlock();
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
	 * Read-modify-write of one element: the current left float is the operator's first argument
	 * and right element i the second, and the result overwrites the left value. For example, with
	 * (a, b) -> a - b, left 5f and right 2f give 3f. Being static, it is callable without a
	 * binding instance.
	 */
	public static void applyOperation(final int i, final FloatBinaryOperator operator, final float[] rghtArray,
			final ArrayFloatVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i,operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i),rghtArray[i]));
	}

}
