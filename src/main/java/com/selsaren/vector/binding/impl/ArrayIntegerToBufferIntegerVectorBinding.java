/*
 * Applies element-wise operations where the right operand is an int array vector and the left is a
 * block vector backed by an integer buffer block, writing results into the left vector in place.
 * Every operation casts both arguments and checks the left against the right's length. It then
 * reads the left's block and position, rereading them through the volatile getters until
 * validateBlock accepts the pair. The position becomes a block address, and element i of the right
 * array is combined with the block element at that address plus i. The clamped variants filter
 * right values by sign with Math.max or Math.min before adding, and only the int operator form of
 * apply is supported.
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
 * Declares no fields of its own; each call works only on the two vectors passed in.
 */
public class ArrayIntegerToBufferIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector ivlft, IVector ivrgt) {
		ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		// The bounds check is sized by the right vector and runs before the block is touched, so
		// the loop below addresses left elements 0 to rghtLen-1 only.
		lft.checkIndex(0, rghtLen);

		// Plain getters are tried first; the volatile rereads are paid only when validateBlock
		// rejects this pair.
		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				// The volatile getters force fresh reads on each pass; the loop has no bound and
				// repeats until a pair passes validateBlock.
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		// Block-relative address of the left's element 0; with address 8 and three right elements,
		// the writes land at 8, 9 and 10.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		// An empty right vector gives zero iterations and leaves the left unchanged.
		for (int i = 0; i < rghtLen; ++i) {
			lftBlock.addInt(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Negative right values are clamped to 0 and add nothing: right {3, -2} adds 3 and 0.
			lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Only negative right values are added: right {3, -2} adds 0 and -2.
			lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Subtraction is done by adding the negation; in int arithmetic, negating
			// Integer.MIN_VALUE gives Integer.MIN_VALUE, and adding it equals subtracting it
			// modulo 2^32, so the wrapped result still matches left minus right.
			lftBlock.addInt(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Only positive right values are subtracted: right {3, -2} adds -3 and 0.
			lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Negating min(0, x) subtracts only the negative values: right {3, -2} adds 0 and 2.
			lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Overwrites instead of adding; left elements past rghtLen are not touched.
			lftBlock.writeInt(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector ivlft, IVector ivrgt) {
		// Sizes are compared before the casts, so vectors of differing length return false without
		// being cast.
		if (ivrgt.size() != ivlft.size()) {
			return false;
		}

		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// Stops at the first differing element; the method returns true only after all rghtLen
			// elements match.
			if (rghtArray[i] != lftBlock.readInt(lftBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector ivlft, IVector ivrgt, IntBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Unlike the other operations, this one has no reread loop here: an invalid pair hands the
		// whole call to slowApplyAsInt, which repeats the cast and bounds check before retrying
		// with volatile reads.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsInt(ivlft, ivrgt, operator);
			return;
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * The long, double and float operator forms all throw UnsupportedOperationException for this
	 * pairing; applyAsInt is the supported form.
	 */
	@Override
	public void applyAsLong(IVector ivlft, IVector ivrgt, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector ivlft, IVector ivrgt, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector ivlft, IVector ivrgt, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fallback for applyAsInt when its first block read fails validateBlock; it runs the same loop
	 * after the volatile reread.
	 */
	protected void slowApplyAsInt(IVector ivlft, IVector ivrgt, IntBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferIntegerVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Read-modify-write of one element, with the left value as the operator's first argument and
	 * the right value as its second: left 3, right 4 and (a, b) -> a - b store -1. The read and
	 * the write are separate block calls.
	 */
	public static void applyOperation(int i, IntBinaryOperator operator, int[] rghtArray, BufferIntegerVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeInt(lftBlockAddr + i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rghtArray[i]));
	}

}
