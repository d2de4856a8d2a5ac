/*
 * Performs element-wise float arithmetic, copying and comparison between two block vectors,
 * writing any result in place into the left vector. The left vector holds its data in a
 * BufferFloatVectorBlock and the right one in an ArrayFloatVector. Each operation follows the same
 * steps: take the element count from the right vector, check that range on the left, get each
 * vector's block and position until validateBlock accepts the pair, turn each position into an int
 * offset with getBlockPosition, then loop over the elements. applyAsFloat tries the block pairs
 * once and falls back to slowApplyAsFloat, which waits for valid pairs like the other methods.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Supports only float data: the int, long and double apply variants throw, and every other method
 * reads and writes floats.
 */
public class ArrayBlockFloatToBufferFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// Both casts are unchecked because generic types are erased, so only the IBlockVector part
		// is checked here; a block of the wrong type fails later, when it is assigned to the typed
		// local.
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			// The right vector sets the element count, so an empty right vector leaves the loop
			// with nothing to do and the left vector unchanged.
			int rghtLen = rght.size();
			// Range 0 to rghtLen is checked on the left vector before any element is touched,
			// because the loop writes that many elements into left's block.
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getters are tried first; only if validateBlock rejects that pair does the
			// loop spin, re-reading block and position together through the volatile getters until
			// they pass the check.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The left vector gets the same check and spin after the right one, so each block is
			// paired with a position read together with it.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			// Positions are longs; getBlockPosition turns each one into the int offset of the
			// vector's first element inside its block, and element i lives at offset plus i.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// addFloat adds to the stored element rather than replacing it, so left[i] becomes
				// left[i] + right[i].
				lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// Only the non-negative part of each right element is added: right 3.5 adds 3.5,
				// right -2 adds 0.
				lftBlock.addFloat(lftBlockAddr + i, Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// Only the non-positive part is added: right -2 adds -2, right 3.5 adds 0, so left
				// can only go down or stay the same.
				lftBlock.addFloat(lftBlockAddr + i, Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// Subtraction adds the negated right element, so left 5 with right 2 becomes 3.
				lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// Subtracts only positive right values: right 3 gives -3 added, so left 5 becomes
				// 2; right -2 gives -0, and left is unchanged.
				lftBlock.addFloat(lftBlockAddr + i, -Math.max(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// Subtracts only negative right values, which raises left: right -2 gives -min(0,
				// -2) = 2 added, so left 5 becomes 7; right 3 adds -0.
				lftBlock.addFloat(lftBlockAddr + i, -Math.min(0F, rghtBlock.readFloat(rghtBlockAddr + i)));
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// writeFloat overwrites the left element instead of adding, so this copies right's
				// elements into the first rghtLen slots of left.
				lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared before any cast or block access, so vectors of different length
		// return false without the range check or block spin.
		if (right.size() != left.size()) {
			return false;
		}

		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Comparing raw bits rather than with == makes NaN equal to NaN and makes 0.0 and
				// -0.0 differ.
				if (Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
					return false;
				}
			}

			// Reached when every element matched, including when both vectors are empty.
			return true;
		}
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Only float operators are accepted; this variant and the long and double ones always
		// throw.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the other methods, the fast path reads each block and position only once and
			// does not spin; if a pair fails the check, the whole operation is handed to
			// slowApplyAsFloat.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The fallback starts again from the right vector, so the right block read above
				// is dropped and read anew.
				slowApplyAsFloat(left, right, operator);
				return;
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		}
	}

	/**
	 * Same loop as applyAsFloat, but waits on the volatile getters until both block and position
	 * pairs pass validateBlock before applying the operator.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		{
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayFloatVector rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {

				}
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		}
	}

	/**
	 * Applies one element of the operation, shared by the fast and slow paths: i is added to both
	 * base offsets to find the element in each block.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, ArrayFloatVector rghtBlock, int rghtBlockAddr,
			BufferFloatVectorBlock lftBlock, int lftBlockAddr) {
		// The left element is the operator's first argument and the right element its second, and
		// the result replaces the left element; for example, with (a, b) -> a * b, left 2 and
		// right 3 give 6.
		lftBlock.writeFloat(
				lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readFloat(rghtBlockAddr + i)));
	}

}
