/*
 * Combines a block-backed vector of longs (right) into an array-backed vector of doubles (left),
 * index by index, and writes each result into the left's double array. Each working method casts
 * both arguments and checks the left against the right's size. It then gets a block and position
 * pair from the right that passes ABlockVector.validateBlock, turns the position into an int
 * offset inside the block, and for each i reads the long at offset + i. The arithmetic variants
 * add, subtract, copy, or keep only the positive or negative part of each long. applyAsDouble runs
 * a caller's DoubleBinaryOperator and hands off to slowApplyAsDouble only when its first plain
 * read fails validation. The int, long and float apply variants throw
 * UnsupportedOperationException, and equals returns false without reading either vector.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The {@link ArrayBlockLongToArrayDoubleVectorBinding} class is an implementation of an vector direct binding.
 * 
 * The "plus" operation index n lhs is associated with n rhs
 *
 */
public class ArrayBlockLongToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right long, widened to double, into the matching left slot: left [1.5, 2.0] plus
	 * right [3, -1] gives [4.5, 1.0]. Longs larger than 2^53 in magnitude can round when widened.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;


		final int rghtLen = rght.size();

		// Runs before any element is written, with the right's size as the end of the range that
		// the loop below will touch on the left.
		lft.checkIndex(0, (rghtLen));

		// The first read uses the plain getters. Only if that pair fails validateBlock does the
		// code spin, rereading block and then position through the volatile getters (Java
		// evaluates arguments left to right) until a pair passes. The method does not return
		// before that happens.
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		// Turns the validated position into the int offset of this vector's first element inside
		// the block, so element i is read at offset + i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		// Only left indices 0 to size-1 are written, and later left elements keep their values. An
		// empty right leaves the left unchanged.
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += (double) rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	/**
	 * Adds only the positive part of each element. Math.max(0, x) promotes 0 to long, so x = -3
	 * contributes nothing and x = 5 adds 5.0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.max(0, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the negative part: x = -4 lowers the slot by 4, and x = 7 leaves it as it was.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.min(0, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Same setup as plus, but each widened long is subtracted from the left slot.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= (double) rghtBlock.readLong(rghtBlockAddr + i);
		}
	}
	
	
	/**
	 * Subtracts max(0, x): x = 6 lowers the slot by 6, and x = -2 changes nothing.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.max(0, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracting min(0, x) raises the slot by |x| for negative x: left 1.0 with x = -4 becomes
	 * 5.0, while a positive x changes nothing.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, (rghtLen));

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.min(0, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Overwrites the first size left elements with the right's longs converted to double. Left
	 * elements past that length keep their values.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;


		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path that does one plain read of block and position with no retry loop. If that pair
	 * fails validation, the whole operation restarts in slowApplyAsDouble, which reads the size
	 * again.
	 */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Returning right after delegating stops the elements from being processed a second
			// time.
			slowApplyAsDouble(left, right, operator);
			return;
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Retrying path for applyAsDouble. It repeats the size read and the index check, then spins on
	 * the volatile getters like the arithmetic methods do before applying the operator.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		ArrayDoubleVector lft = (ArrayDoubleVector) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	/**
	 * Applies the operator to one slot. The current left value is the first operand, and the long
	 * at offset + i, widened to double, is the second. The result replaces the left value: with
	 * (a, b) -> a * b, left 2.0 and right 3 give 6.0.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final ArrayLongVector rghtBlock, final int rghtBlockAddr, final double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
	}
	
}
