/*
 * Combines two integer block vectors element by element and stores the result in the left one,
 * whose block is a BufferIntegerVectorBlock, while the right one's block is an ArrayIntegerVector.
 * Each operation casts both arguments, checks the left vector against the right's length, and gets
 * a block and position for each side that pass validateBlock. It then turns each position into an
 * int offset with getBlockPosition and loops over the right's length, reading from the right block
 * and writing or adding into the left block. Only int operators are supported; the long, double
 * and float variants throw. applyAsInt and slowApplyAsInt share applyOperation for the step on
 * each element.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a buffer-backed left vector and an array-backed right vector; every method assumes
 * that pairing, and each mutating method changes only the left vector.
 */
public class ArrayBlockIntegerToBufferIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// Both arguments must be block vectors; the generic block types are not checked by this
		// cast, only when the blocks are used below.
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		// The check uses the right vector's length, so the range checked on the left is the same
		// range the loop later writes, indexes 0 to rghtLen - 1. A longer left vector keeps its
		// extra elements unchanged.
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// The block and position from the plain getters are used when validateBlock accepts them
		// as a pair. Otherwise both are re-read through the volatile getters until a matching pair
		// is seen. The loop has no limit or pause, so it spins as long as validation fails.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// The left side is resolved the same way, after the right side, so a wait on either side
		// delays all writes.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		// Positions are long values, but the block methods take int offsets, so each is converted
		// once and element i is then read at base + i.
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Adds in place rather than overwriting, so the left vector's current values are kept
			// and the right's values are added to them.
			lftBlock.addInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Only non-negative right values count: right [3, -2] adds 3 and 0 to the left.
			lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Only non-positive right values count: right [3, -2] adds 0 and -2 to the left.
			lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Subtraction is done as adding the negated value; negating Integer.MIN_VALUE wraps
			// back to Integer.MIN_VALUE in Java.
			lftBlock.addInt(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Subtracts only the positive right values: right [3, -2] adds -3 and 0 to the left.
			lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Subtracts only the negative right values, which raises the left: right [3, -2] adds
			// 0 and +2.
			lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Uses writeInt instead of addInt, so the left's old values in the range are replaced,
			// not combined.
			lftBlock.writeInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Different sizes fail before any cast or block access, so after this rghtLen also equals
		// the left size and the length check below covers the whole left vector.
		if (right.size() != left.size()) {
			return false;
		}
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Returns on the first element that differs; two empty vectors skip the loop and
			// compare equal.
			if (rghtBlock.readInt(rghtBlockAddr + i) != lftBlock.readInt(lftBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the other operations, this does not spin on a failed validation; it hands the whole
	 * call to slowApplyAsInt.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// The fallback starts again from the arguments, repeating the casts and the length
			// check, so no partial state from this attempt is carried over.
			slowApplyAsInt(left, right, operator);
			return;
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Reached only after the right side validated. The fallback resolves the right side again,
		// so no element has been written before it starts.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsInt(left, right, operator);
			return;
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Only int operators are supported for this pairing; each wider operator type throws
	 * UnsupportedOperationException without touching either vector.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fallback for applyAsInt: it waits for valid blocks on both sides with the same spin as the
	 * other operations, then applies the operator element by element.
	 */
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// continue
			}
		}
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				// continue
			}
		}
		int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * The left element is the first operand and the right element the second, and the result
	 * overwrites the left element: with (a, b) -> a * b, left 4 and right 5 store 20. Callers must
	 * pass offsets already converted by getBlockPosition.
	 */
	public static void applyOperation(int i, IntBinaryOperator operator, ArrayIntegerVector rghtBlock,
			int rghtBlockAddr, BufferIntegerVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeInt(lftBlockAddr + i,
				operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}

}
