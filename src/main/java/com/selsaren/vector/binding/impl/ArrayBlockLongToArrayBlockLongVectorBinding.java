/*
 * Applies element-wise operations between two block vectors backed by ArrayLongVector blocks,
 * updating the left vector in place from the right one. Each method casts both arguments and takes
 * its length from the right vector. It checks that the left vector covers that many indices from
 * 0, then gets a block and position pair for each side that ABlockVector.validateBlock accepts. It
 * turns each position into an in-block offset and loops over the elements. The plus and minus
 * variants add a transformed right value with addLong, copyFrom overwrites with writeLong, equals
 * compares, and applyAsLong runs a caller-supplied operator, while the int, double and float
 * variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayBlockLongToArrayBlockLongVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector lft, IVector rght) {
		// The cast checks only the raw IBlockVector type; the ArrayLongVector type argument is
		// unchecked, so a vector with another block type fails with ClassCastException only when
		// its block is assigned to an ArrayLongVector variable below.
		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;
		// The length always comes from the right vector, so a longer left vector is only partly
		// touched: with right size 3 and left size 5, only left elements 0 to 2 change.
		final int len = right.size();

		// The left range is checked before any block is read, so the loop below can index left
		// elements 0 to len - 1.
		left.checkIndex(0, len);

		// The plain getters are tried first, and the volatile getters are used only when that pair
		// fails validation.
		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		// Block and position are reread together until validateBlock accepts them, so the offset
		// below is computed from a position that belongs to the block actually used.
		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		// The left side goes through the same validate-and-reread step, after the right side has
		// already been settled.
		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		// Element i of each vector lives at its offset plus i inside its block, which is the
		// indexing both loops rely on.
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		// With len 0 the loop body never runs and nothing is written.
		for(int i = 0; i < len; i++) {
			// addLong adds the right value to the existing left value instead of replacing it.
			lstBlock.addLong(lstOffset + i, rgtBlock.readLong(rgtOffset + i));
		}
	}

	@Override
	public void plusPositiveValues(IVector lft, IVector rght) {
		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// Math.max(0, v) turns negative right values into 0: with right {5, -3}, left gains +5
			// and +0.
			lstBlock.addLong(lstOffset + i, Math.max(0, rgtBlock.readLong(rgtOffset + i)));
		}
	}

	@Override
	public void plusNegativeValues(IVector lft, IVector rght) {
		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// Math.min(0, v) keeps only negative right values: with right {5, -3}, left gains +0
			// and -3.
			lstBlock.addLong(lstOffset + i, Math.min(0, rgtBlock.readLong(rgtOffset + i)));
		}
	}

	@Override
	public void minus(IVector lft, IVector rght) {
		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// Each right value is negated before being added, which subtracts it. In Java,
			// negating Long.MIN_VALUE yields Long.MIN_VALUE itself.
			lstBlock.addLong(lstOffset + i, -rgtBlock.readLong(rgtOffset + i));
		}
	}

	@Override
	public void minusPositiveValues(IVector lft, IVector rght) {

		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// Only positive right values are subtracted: with right {5, -3}, left changes by -5
			// and 0.
			lstBlock.addLong(lstOffset + i, -Math.max(0, rgtBlock.readLong(rgtOffset + i)));
		}
	}

	@Override
	public void minusNegativeValues(IVector lft, IVector rght) {
		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// Negating the clamped negatives adds their magnitude: with right {5, -3}, left
			// changes by 0 and +3.
			lstBlock.addLong(lstOffset + i, -Math.min(0, rgtBlock.readLong(rgtOffset + i)));
		}
	}

	@Override
	public void copyFrom(IVector lft, IVector rght) {

		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// writeLong replaces each left element, unlike the add-based methods above.
			lstBlock.writeLong(lstOffset + i, rgtBlock.readLong(rgtOffset + i));
		}
	}

	@Override
	public boolean equals(IVector lft, IVector rght) {
		// Differing sizes return false before any cast or index check, so the later checkIndex
		// sees equal lengths.
		if (rght.size() != lft.size()) {
			return false;
		}

		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// The comparison stops at the first differing element and returns false.
			if (rgtBlock.readLong(rgtOffset + i) != lstBlock.readLong(lstOffset + i)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void applyAsInt(IVector lft, IVector rght, IntBinaryOperator operator) {
		// Int operators are not supported by this long-to-long binding.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector lft, IVector rght, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		// Unlike the other methods, an invalid first read does not retry here; the whole operation
		// is handed to slowApplyAsLong, which starts over from the casts and checkIndex.
		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			slowApplyAsLong(lft, rght, operator);
			return;
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		// If only the left pair is invalid, the right block already read is discarded, and the
		// slow path reads both sides again.
		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			slowApplyAsLong(lft, rght, operator);
			return;
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			applyOperation(i, operator, rgtBlock, rgtOffset, lstBlock, lstOffset);
		}
	}

	@Override
	public void applyAsDouble(IVector lft, IVector rght, DoubleBinaryOperator operator) {
		// Double and float operators are likewise rejected with UnsupportedOperationException.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector lft, IVector rght, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * The operator receives the left element first and the right element second, and its result
	 * overwrites the left element. For example, with (a, b) -> a - b, left 10 and right 4 become
	 * 6.
	 */
	static public void applyOperation(int i, LongBinaryOperator operator, ArrayLongVector rgtBlock, int rgtOffset, ArrayLongVector lstBlock, int lstOffset) {
		lstBlock.writeLong(lstOffset + i, operator.applyAsLong(lstBlock.readLong(lstOffset + i), rgtBlock.readLong(rgtOffset + i)));
	}

	/**
	 * Runs the same loop as applyAsLong but retries reads through the volatile getters until each
	 * pair validates. It is protected, so a subclass can replace the fallback.
	 */
	protected void slowApplyAsLong(IVector lft, IVector rght, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> right = (IBlockVector<ArrayLongVector>)rght;
		final IBlockVector<ArrayLongVector> left = (IBlockVector<ArrayLongVector>)lft;

		final int len = right.size();

		left.checkIndex(0, len);

		ArrayLongVector rgtBlock = right.getBlock();
		long rgtPos = right.getPosition();

		if( !ABlockVector.validateBlock(rgtBlock, rgtPos)) {
			do {
				rgtBlock = right.getBlockVolatile();
				rgtPos = right.getPositionVolatile();
			} while(!ABlockVector.validateBlock(rgtBlock, rgtPos));
		}

		ArrayLongVector lstBlock = left.getBlock();
		long lstPos = left.getPosition();

		if( !ABlockVector.validateBlock(lstBlock, lstPos)) {
			do {
				lstBlock = left.getBlockVolatile();
				lstPos = left.getPositionVolatile();
			} while(!ABlockVector.validateBlock(lstBlock, lstPos));
		}

		// Get the absolute position into the block
		final int rgtOffset = ABlockVector.getBlockPosition(rgtPos);
		final int lstOffset = ABlockVector.getBlockPosition(lstPos);

		for (int i = 0; i < len; i++) {
			// Each element goes through the shared applyOperation, so the fast and slow paths
			// apply the operator in the same way.
			applyOperation(i, operator, rgtBlock, rgtOffset, lstBlock, lstOffset);
		}
	}
}
