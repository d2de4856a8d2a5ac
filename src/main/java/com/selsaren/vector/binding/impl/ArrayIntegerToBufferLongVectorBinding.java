/*
 * Applies the same element-wise operations, but the left block stores longs, so each int from the
 * right array is widened to long when it is added, written or passed to the operator. Each
 * operation casts its arguments and bounds-checks the left against the right's length. It then
 * reads the left's block and position, rereading through the volatile getters until validateBlock
 * accepts them, and walks the block from the derived block address. Sign filtering in the clamped
 * variants is done on the int before widening, and only the long operator form of apply is
 * supported.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own; each call works only on the two vectors passed in.
 */
public class ArrayIntegerToBufferLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		// The bounds check precedes any block access and is sized by the right vector, so left
		// elements beyond rghtLen stay as they are.
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// The plain getters are trusted first; only if validateBlock rejects that pair does the
		// loop reread with the volatile getters, as many times as it takes.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read block and position until they are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		// Element i of the right array maps to block address lftBlockAddr + i.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			// The int is widened to long before the add, so adding right 7 to left 2^40 gives 2^40
			// + 7 with no int wrap-around.
			lftBlock.addLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			// Clamping happens on the int before widening: right {5, -9} adds 5 and 0.
			lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			// Only negative right values are added: right {5, -9} adds 0 and -9.
			lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			lftBlock.addLong(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			// Only positive right values are subtracted: right {5, -9} adds -5 and 0.
			lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			// Negating min(0, x) subtracts only the negative values: right {5, -9} adds 0 and 9.
			lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector ivlft, IVector ivrgt) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
			// Writes the sign-extended int, so each stored long lies in the int range: right -1
			// becomes -1L, not 4294967295.
			lftBlock.writeLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector ivlft, IVector ivrgt) {
		return false;
	}

	/**
	 * The int, double and float operator forms all throw UnsupportedOperationException for this
	 * pairing; applyAsLong is the supported form.
	 */
	@Override
	public void applyAsInt(IVector ivlft, IVector ivrgt, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector ivlft, IVector ivrgt, LongBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// There is no reread loop on this path: an invalid pair hands the whole call to
		// slowApplyAsLong, which casts and bounds-checks again before retrying with volatile
		// reads.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsLong(ivlft, ivrgt, operator);
			return;
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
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
	 * Fallback for applyAsLong when its first read of the block fails validateBlock; it runs the
	 * same loop after the volatile reread.
	 */
	protected void slowApplyAsLong(IVector ivlft, IVector ivrgt, LongBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) ivrgt;
		final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) ivlft;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		BufferLongVectorBlock lftBlock = lft.getBlock();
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
	 * Reads the stored long, passes it first and the widened right int second, and writes the
	 * result back: left 10, right 3 and (a, b) -> a * b store 30. The read and the write are
	 * separate block calls.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, int[] rghtArray, BufferLongVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtArray[i]));
	}

}
