package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class implementing normalized vector operations between two specialized block vectors with arrays:
 * {@link IBlockVector}<{@link ArrayIntegerVector}> and {@link IBlockVector}<{@link ArrayFloatVector}>.
 *
 */
public class ArrayBlockIntegerToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each int element of right into the float element at the same index of left; left must
	 * hold at least right.size() elements or checkIndex rejects the call. An empty right vector
	 * leaves left unchanged.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// The cached block and position can be seen out of step while the vector is being
			// moved to another block; re-reading both through the volatile getters until they
			// validate together keeps the loop from reading one block at another block's offset.
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		// The left side is validated separately from the right because each vector can be moved
		// independently; a consistent right pair says nothing about the left pair.
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		// The long position is reduced to the int offset inside the block, so element i of a
		// vector lives at blockAddr + i in its block.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// The int is widened to float here; ints above 2^24 in magnitude can round, for
			// example 16777217 is added as 16777216.
			lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part of each right element: max(0, x), so -3 adds 0 and 5 adds 5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each right element: min(0, x), so -3 adds -3 and 5 adds 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}

	}

	/**
	 * Subtracts right from left by adding the negated int.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// The negation is done in int arithmetic before widening, so Integer.MIN_VALUE stays
			// Integer.MIN_VALUE and is added rather than subtracted.
			lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive part of right: 5 subtracts 5, -3 subtracts 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}

	}

	/**
	 * Subtracts only the negative part of right, which raises left: -3 adds 3, 5 adds 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// As in minus, negating Integer.MIN_VALUE overflows in int before the widening to
			// float.
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites the first right.size() elements of left with the right ints converted to float;
	 * later left elements keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position
			}
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only float results are supported by this binding, since the left side is always a float
	 * block; the int, long and double variants throw.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: when both cached block and position pairs are already consistent the operator
	 * runs directly, otherwise the whole call is handed to slowApplyAsFloat, which starts over
	 * from the cached reads and spins on the volatile ones.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, final FloatBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Nothing has been written yet at this point, so restarting in the slow path applies
			// the operator exactly once per element.
			slowApplyAsFloat(left, right, operator);
			return;
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Each element is read and written back in turn, so the operator sees the current left
			// value and the int right value widened to float.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Helper method to apply a binary function on two vectors, waiting until both blocks and positions are
	 * consistent.
	 *
	 * @param left
	 *            The vector the function results will be stored in
	 * @param right
	 *            The second vector entry, read only
	 * @param operator
	 *            The binary operator applied to each pair of (left, right) elements
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, final FloatBinaryOperator operator) {
		// Same sequence as the fast path, but instead of giving up on an inconsistent block it
		// spins on the volatile getters until block and position agree.
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// Loop until there is a fresh position and a fresh block
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 *
	 * Helper static method that applies the {@link FloatBinaryOperator} operator between two vectors at a given
	 * position.
	 *
	 * @param i
	 *            the position
	 * @param operator
	 *            the binary operator
	 * @param rghtBlock
	 *            the right array
	 * @param rghtBlockAddr
	 *            the right starting position
	 * @param lftBlock
	 *            the left array
	 * @param lftBlockAddr
	 *            the left starting position
	 */
	public static void applyOperation(
			int i,
			final FloatBinaryOperator operator,
			ArrayIntegerVector rghtBlock,
			final int rghtBlockAddr,
			ArrayFloatVector lftBlock,
			final int lftBlockAddr) {
		// Reads the left float and the right int at the same index i, applies the operator with
		// left first and right second, and stores the result back into left. Both addresses must
		// already be block offsets from getBlockPosition, not raw vector positions.
		lftBlock.writeFloat(lftBlockAddr + i,
				operator.applyAsFloat(
						lftBlock.readFloat(lftBlockAddr + i),
						rghtBlock.readInt(rghtBlockAddr + i)));
	}

}
