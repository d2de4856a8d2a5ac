/*
 * Combines a source vector whose block is an ArrayLongVector into a target vector whose block is a
 * BufferDoubleVectorBlock, lane by lane, with the arithmetic operations writing only into the left
 * argument and only reading the right. Each operation casts both arguments to block vectors,
 * checks the left range against the right's size, then obtains a block and position pair for each
 * side, retrying on volatile reads until validateBlock accepts the pair. Each position becomes an
 * int start address through getBlockPosition, and a loop over the right's length reads a long from
 * the source block and adds or writes a value at the matching target address. The int, long and
 * float operator variants throw, and equals reports false.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * a Java implementation of the {@link AVectorBinding}
 */
public class ArrayBlockLongToBufferDoubleVectorBinding extends AVectorBinding {


	/**
	 * Adds each right lane to the matching left lane; the right's size sets the lane count, and
	 * left lanes past it are left untouched.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The generic casts are unchecked, so a block of the wrong type fails at the getBlock
		// assignment below rather than here.
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		// The left range is checked against the right's length before any block is read; the
		// left's own size is never compared, so the left may be longer.
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// A block and position from the plain getters are kept when validateBlock accepts them;
		// otherwise the loop re-reads both through the volatile getters as a pair and leaves only
		// once a pair validates, with no bound on the retries.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		// Both start addresses come from the validated positions, so each block is always paired
		// with an address from the same read.
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Lane i of the right maps to lane i of the left, each offset from its own start
			// address.
			lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Negative right values are clamped to zero before adding, so for right [3, -2, 5] the
			// left lanes gain 3, 0 and 5.
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Math.min keeps only the non-positive part, so right [3, -2, 5] adds 0, -2 and 0.
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Negation happens in long arithmetic before the value reaches addDouble, so
			// Long.MIN_VALUE negates to itself and is added unchanged, while every other value is
			// subtracted.
			lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Only positive right values are subtracted, so right [3, -2, 5] adds -3, 0 and -5 to
			// the left.
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}

	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Negating the clamped non-positive part subtracts only negative right values, so
			// right [3, -2, 5] adds 0, 2 and 0, raising the left lanes.
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}

	}

	/**
	 * Uses the same traversal as plus, but writeDouble overwrites the left lane, so right [3, -2]
	 * leaves left lanes 0 and 1 at 3 and -2 whatever they held before.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
			}
		}

		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * @param left
	 * @param right
	 * @return always false for this binding
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the double operator form is implemented for this pair; this form, like the long and
	 * float forms, throws before touching either vector.
	 */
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
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// Unlike the other operations, this path does not spin: if the first plain read of either
		// side fails validation, the whole call goes to slowApplyAsDouble. Nothing has been
		// written yet at either branch, so the restart still applies the operator to each lane
		// exactly once.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Each lane goes through applyOperation, so for operator (a, b) -> a * b and right [2,
			// 3], left lanes 0 and 1 are multiplied by 2 and 3.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Within this class it is called only from applyAsDouble; it repeats the range check, re-reads
	 * both sides and, like plus, retries on the volatile getters until each pair validates before
	 * running the same per-lane loop.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}
		BufferDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Apply operator to one lane of two vectors
	 * lftBlock[lftAddr + i] =
	 * operator(lftBlock[lftAddr + i], rghtBlock[rghtAddr + i]);
	 *
	 * @param i
	 * @param operator
	 * @param rghtBlock
	 * @param rghtBlockAddr
	 * @param lftBlock
	 * @param lftBlockAddr
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr, BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
		// The left lane is read before the write, so the operator receives the old double and the
		// long source value widened to double; longs above 2^53 in magnitude can lose precision in
		// that widening, for example 2^53 + 1 arrives as 2^53.
		lftBlock
				.writeDouble(
						lftBlockAddr + i,
						operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
