/*
 * Elementwise operations between two block-backed int vectors, where the left vector is changed in
 * place from the right one. Each method casts both arguments to block vectors of
 * ArrayIntegerVector and checks the left vector against the right vector's length. It then takes a
 * block and position for each side, first by plain reads and then by volatile rereads until
 * ABlockVector.validateBlock accepts the pair. The position is turned into an offset inside the
 * block, and the method loops over the right vector's size. applyAsInt tries only the plain reads
 * and hands over to slowApplyAsInt when they fail; the long, double and float operator variants
 * throw.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Performs operations between a right IVector containing {@link ArrayIntegerVector} as block and a left IVector containing {@link ArrayIntegerVector} as block.
 */
public class ArrayBlockIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element into the matching left element, for example left [1, 2] plus right
	 * [5, -3] gives left [6, -1].
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// A right vector that is not an IBlockVector fails here with ClassCastException; a block
		// of another element type fails later, where getBlock's result is assigned to an
		// ArrayIntegerVector local.
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		// The right vector alone sets how many elements are processed, so a longer left vector
		// keeps its tail untouched.
		final int rghtLen = rght.size();
		// Checks the index range the loop will write in the left vector before any element is
		// changed, so a failure leaves the left vector as it was.
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		// Block and position are used as a pair; validateBlock decides whether this plain read of
		// the two can be used.
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Block and position are reread together inside the same condition so both come from
			// one attempt; there is no timeout, so this spins until a valid pair is seen.
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		// Turns the long position into an int offset within the block; element i of each vector is
		// then read at offset plus i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			lftBlock.addInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive right elements, for example left [1, 2] with right [5, -3] gives [6,
	 * 2].
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Math.max(0, x) turns each negative right element into 0, so that slot of the left
			// vector keeps its value.
			lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative right elements, for example left [1, 2] with right [5, -3] gives [1,
	 * -1].
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts each right element from the matching left element by adding its negation.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// In Java int arithmetic, negating Integer.MIN_VALUE gives Integer.MIN_VALUE, so that
			// element is added unchanged.
			lftBlock.addInt(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive right elements, for example left [1, 2] with right [5, -3] gives
	 * [-4, 2].
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only the negative right elements, which adds their size, for example left [1, 2]
	 * with right [5, -3] gives [1, 5].
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites the first right-size elements of the left vector with the right vector's values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// writeInt replaces the left value, unlike the addInt calls in the arithmetic methods.
			lftBlock.writeInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Compares two vectors element by element over the right vector's length.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared before any cast, so vectors of different sizes return false even when
		// they are not block vectors.
		if (right.size() != left.size()) {
			return false;
		}
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// Returns at the first differing element; two empty vectors of equal size skip the
			// loop and are equal.
			if (rghtBlock.readInt(rghtBlockAddr + i) != lftBlock.readInt(lftBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies an int operator elementwise, storing its result in the left vector.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// Nothing has been written yet, so handing the whole call to slowApplyAsInt is enough; it
		// redoes the casts, the index check and the reads, and waits for a valid pair.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			this.slowApplyAsInt(left, right, operator);
			return;
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The right snapshot taken above is dropped on this path, and slowApplyAsInt reads both
		// sides again.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			this.slowApplyAsInt(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			// The operator gets the left element as its first argument and the right element as
			// its second.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		// Throws before any cast or size check, whatever vectors are passed; the same holds for
		// the double and float variants below.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same loop as applyAsInt, but each side spins on volatile rereads until validateBlock accepts
	 * its block and position, instead of handing the call on.
	 */
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<ArrayIntegerVector> lft = ((IBlockVector<ArrayIntegerVector>) left);
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				// empty
			}
		}
		ArrayIntegerVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				// empty
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i += 1) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads left[i] and right[i] at their block offsets, then writes operator(left, right) back
	 * into left[i]; with (a, b) -> a * b, left 3 and right 4 leave 12 in the left slot.
	 */
	public static void applyOperation(int i, IntBinaryOperator operator, ArrayIntegerVector rghtBlock, int rghtBlockAddr, ArrayIntegerVector lftBlock, int lftBlockAddr) {
		lftBlock.writeInt(lftBlockAddr + i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
