/*
 * Performs element-wise arithmetic in which a left vector of BufferFloatVectorBlock blocks is
 * updated in place from a right vector of ArrayIntegerVector blocks; right is only read. Every
 * operation follows the same path. It casts both arguments, takes the length from right and checks
 * it against left, and gets a block and position for each side that pass
 * ABlockVector.validateBlock. It then turns each position into an int offset inside its block and
 * loops over the elements. The operator path tries one plain read per side and hands over to
 * slowApplyAsFloat when that read fails validation, while the other methods wait in place instead.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specialization of {@link AVectorBinding} for ({@link BufferFloatVectorBlock}, {@link ArrayIntegerVector})
 */
public class ArrayBlockIntegerToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Passes each right int to addFloat at the matching left address for indexes 0 to right's size
	 * minus one; left elements beyond that span are not touched.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The type argument is erased, so only the IBlockVector part is checked here; a vector
		// with the wrong block type fails with ClassCastException at the getBlock assignment
		// instead.
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		// Right's size drives the loop, and checkIndex on left with 0 and that size runs before
		// any block is read, so left is range-checked against the span the loop will write.
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// A plain read is tried first; if block and position do not pass validateBlock together,
		// both are reread as a pair through the volatile getters until they do. The empty loop has
		// no bound or pause, so it spins for as long as validation keeps failing.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		// getBlockPosition turns each long position into an int offset inside its block, and
		// element i then sits at offset + i, so with an offset of 8, element 3 is read at 11.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}


	/**
	 * Adds only the positive part of each right element: Math.max(0, v) turns -3 into 0, which
	 * adds nothing, while 5 is added as 5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Mirror of plusPositiveValues: Math.min(0, v) adds -3 for -3 and 0 for 5, so only negative
	 * right elements change left.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts by adding the negated right element; the negation is int arithmetic, so
	 * Integer.MIN_VALUE negates to itself and is added rather than subtracted.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only positive right elements: 5 becomes -5 and is added, while -3 is clamped to 0
	 * first and leaves left unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only negative right elements: -3 stays -3 after clamping, is negated to 3 and
	 * added, so left grows by 3; 5 clamps to 0 and changes nothing.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites left elements 0 to right's size minus one with right's int values through
	 * writeFloat; the earlier left contents are never read.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Returns false for any pair without reading either vector.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the float operator form has a block loop here; the int, long and double forms throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	/**
	 * Writes operator(left element, right element) back into left for each index. Unlike the
	 * arithmetic methods, it makes only one plain read per side and never spins itself.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// On a failed plain read, control passes to slowApplyAsFloat and this method returns;
			// the slow path repeats the cast, size and checkIndex steps before waiting on the
			// volatile reads, and no element has been written before the handover.
			slowApplyAsFloat(left, right, operator);
			return;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Left's block is fetched only after right's passed validation, and a failure here also
		// hands over before any write.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Same element loop as applyAsFloat, but each side's block and position are reread through the
	 * volatile getters until validateBlock accepts them, as in the arithmetic methods.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>)left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) { }
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) { }
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Handles one element. It reads left's float at lftBlockAddr + i and right's int at
	 * rghtBlockAddr + i, then passes them to operator in that order. The result is written back to
	 * the same left address. With a multiplying operator, left 2.5 and right 4 give 10.0, written
	 * over the 2.5. Both the fast and slow loops call it once per index.
	 */
	public static void applyOperation(
			int i,
			FloatBinaryOperator operator,
			ArrayIntegerVector rghtBlock,
			int rghtBlockAddr,
			BufferFloatVectorBlock lftBlock,
			int lftBlockAddr
	) {
		lftBlock.writeFloat(lftBlockAddr+i, operator
				.applyAsFloat(
						lftBlock.readFloat(lftBlockAddr + i),
						rghtBlock.readInt(rghtBlockAddr + i)
				));
	}
}
