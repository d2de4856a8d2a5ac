/*
 * Performs element-wise arithmetic in which the right vector holds longs in an ArrayLongVector
 * block and the left vector, which receives every result in place, holds floats in a
 * BufferFloatVectorBlock. Each operation casts both IVector arguments and checks the destination
 * against the source length. It then captures, for each side, a block and position pair that
 * ABlockVector.validateBlock accepts, and turns both positions into int offsets with
 * getBlockPosition. Finally it walks the source element by element, writing or accumulating into
 * the destination. applyAsFloat tries plain reads first and falls back to slowApplyAsFloat, which
 * spins on the volatile getters; both use applyOperation for each element.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding class. Wraps a IBlockVector&lt; ArrayLongVector &gt; and a
 * IBlockVector&lt; BufferFloatVectorBlock &gt;, for appropriate performance
 * when carrying operations between generic IVector objects.
 *
 */
public class ArrayBlockLongToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source long to the matching destination float, so the destination keeps its old
	 * contents and only its first rghtLen slots change; with an empty source the loop does nothing
	 * but both blocks are still fetched and validated.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		// The destination is checked over a range starting at 0 whose length comes from the
		// source, before any block is read or any element written, so a destination shorter than
		// the source is caught up front.
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		// A first plain read is tried; only when validateBlock rejects the block and position pair
		// does the loop switch to the volatile getters, re-reading both together until a pair
		// passes, so the method can spin for as long as the pair stays invalid.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		// The destination is captured the same way, after the source has been validated, so both
		// sides are pinned before either position is converted to an offset.
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		// Offsets are taken only from positions that passed validation, so each offset matches the
		// block it was read with.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Element i of the source maps to element i of the destination, both counted from their
		// own block offsets; for offsets 10 and 4, source slot 12 feeds destination slot 6 when i
		// is 2.
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Accumulates only non-negative source values: Math.max(0, v) turns -5 into 0, so that slot is
	 * left as it was, while 7 adds 7.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Accumulates only non-positive source values: Math.min(0, v) keeps -5, which is then added,
	 * and turns 7 into 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts by adding the negated long; negating Long.MIN_VALUE wraps back to Long.MIN_VALUE
	 * in Java, so that one input is added rather than subtracted.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only positive source values: for 7 the term is -max(0, 7) = -7, and for -5 it is
	 * -0, which leaves the slot unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only negative source values, which raises the destination: for -5 the term is
	 * -min(0, -5) = 5, while 7 gives 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites the first rghtLen destination slots with the source values through writeFloat,
	 * instead of accumulating with addFloat; any later destination slots keep their contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Returns false for every pair of vectors without reading either one.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the float operator form is implemented here, and the int, long and double forms each
	 * throw UnsupportedOperationException naming the runtime class.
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

	/**
	 * Combines each destination float with the matching source long through the operator and
	 * stores the result back into the destination, via applyOperation.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		// Unlike the arithmetic methods, this path does not retry. A rejected source pair hands
		// the whole call to slowApplyAsFloat, which repeats the cast, the size read and the range
		// check from scratch.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// If the source data is modified during the binary operation, we apply the
			// operation slowly
			slowApplyAsFloat(left, right, operator);
			return;
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The source has already been read at this point, but the fallback discards it and
		// captures both sides again, so no half-validated state carries over.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// If the destination data is modified, we also apply the operation slowly
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Each step reads the destination slot before writing it, so the operator sees the value
		// from before this call for that slot, and later slots are not affected by earlier ones.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Slow implementation of {@code applyAsFloat}. This implementation can be used
	 * if the source data is modified during the binary operation. This method
	 * obtains the data again, as long as the modification is in progress.
	 *
	 * @param left     The left vector
	 * @param right    The right vector
	 * @param operator The binary operator to apply
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Starts over with the same setup as applyAsFloat, so it can be called directly as well as
		// through the fallback.
		IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Extract data from the source
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		// Spins on the volatile getters until validateBlock accepts a block and position pair, so
		// this method does not return until both pairs pass.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// as long the source data is modified, we keep trying to obtain it
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Extract data from the destination
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// The element loop is the same as the fast path's, so both paths produce identical results
		// once valid blocks are in hand.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Public and static so both paths can share the per-element step: the destination float at
	 * lftBlockAddr + i and the source long at rghtBlockAddr + i are passed to the operator, in
	 * that order, and the result overwrites the destination slot; for operator (a, b) -> a * b
	 * with 2.0 and 3, the slot becomes 6.0.
	 */
	@SuppressWarnings("javadoc")
	public static void applyOperation(int i, FloatBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr, BufferFloatVectorBlock lftBlock, int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
