/*
 * Combines a vector of ints held in raw memory, read through UNSAFE.getInt, element by element
 * into a float[]-backed vector, writing the results into the left operand in place. Each working
 * operation follows the same path: acquire a fence, cast the operands, check left against the
 * right size, obtain a block and position pair that ABlockVector.validateBlock accepts, turn it
 * into a starting address with getPos, then walk the ints in an unrolled loop of four followed by
 * a one-at-a-time tail. The fence is released in finally, and only when acquireFence returned
 * non-null. Left index i and right address rghtPos advance together, one element per 4 bytes.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own; each call works only on its two arguments and the fence it
 * acquires, so nothing carries over between calls.
 */
public class DirectIntegerToArrayFloatVectorBinding extends AVectorBinding {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void plus(
			final IVector left,
			final IVector right) {
		// The fence is taken before any read of right's block, and every exit path, including
		// exceptions from the casts or checkIndex, passes through finally.
		final Object fence = acquireFence();
		try {
			// These casts throw ClassCastException when the operands are not a block vector of
			// DirectIntegerVectorBlock and an ArrayFloatVector; the fence is still released by
			// finally.
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			// Left is checked over the range starting at 0 for rghtLen elements before the loops
			// write lftArray[0] through lftArray[rghtLen - 1].
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// A first non-volatile read of the pair is tried; if it does not validate, block and
			// position are reread together through the volatile getters and the empty-bodied loop
			// spins until validateBlock accepts a pair.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			// From here rghtPos is a raw address: each UNSAFE.getInt reads the 4-byte int stored
			// at it.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			final float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			// Each unrolled pass reads four ints at offsets 0, 4, 8 and 12 and moves rghtPos by
			// 16. For example, with maxUnroll 32 bytes and maxPos 40 bytes past the start, two
			// passes fill elements 0 to 7 and the tail loop fills 8 and 9.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// The int is widened to float before the add, so magnitudes beyond 2^24 round:
				// 16777217 is read as 16777216.0f.
				lftArray[i] += UNSAFE.getInt(rghtPos);
				lftArray[i + 1] += UNSAFE.getInt(rghtPos + 4);
				lftArray[i + 2] += UNSAFE.getInt(rghtPos + 8);
				lftArray[i + 3] += UNSAFE.getInt(rghtPos + 12);
				rghtPos += 16;
				i += 4;
			}
			// The tail loop covers whatever lies between maxUnroll and maxPos, one int per step;
			// when both bounds are equal it runs zero times.
			while (rghtPos < maxPos) {
				lftArray[i] += UNSAFE.getInt(rghtPos);
				rghtPos += 4;
				i++;
			}
		} finally {
			// A null fence means nothing was acquired, so there is nothing to release.
			if(fence != null)
				releaseFence(fence);
		}
	}
		

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void plusPositiveValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			final float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// Math.max(0, v) turns negative right values into 0, so only positive ints raise
				// left: right {3, -2} adds {3, 0}.
				lftArray[i] += Math.max(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] += Math.max(0, UNSAFE.getInt(rghtPos + 4));
				lftArray[i + 2] += Math.max(0, UNSAFE.getInt(rghtPos + 8));
				lftArray[i + 3] += Math.max(0, UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] += Math.max(0, UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				i++;
			}
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}
		

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void plusNegativeValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// Math.min(0, v) keeps only negative values: right {3, -2} adds {0, -2}, so left
				// elements can only stay or drop.
				lftArray[i] += Math.min(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] += Math.min(0, UNSAFE.getInt(rghtPos + 4));
				lftArray[i + 2] += Math.min(0, UNSAFE.getInt(rghtPos + 8));
				lftArray[i + 3] += Math.min(0, UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] += Math.min(0, UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				i++;
			}
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void minus(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// Subtraction uses the same widening: the int is converted to float before it is
				// taken from the element.
				lftArray[i] -= UNSAFE.getInt(rghtPos);
				lftArray[i + 1] -= UNSAFE.getInt(rghtPos + 4);
				lftArray[i + 2] -= UNSAFE.getInt(rghtPos + 8);
				lftArray[i + 3] -= UNSAFE.getInt(rghtPos + 12);
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= UNSAFE.getInt(rghtPos);
				rghtPos += 4;
				i++;
			}
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void minusPositiveValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			final float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// Only positive right values are subtracted: right {5, -1} takes 5 from the first
				// element and leaves the second unchanged.
				lftArray[i] -= Math.max(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] -= Math.max(0, UNSAFE.getInt(rghtPos + 4));
				lftArray[i + 2] -= Math.max(0, UNSAFE.getInt(rghtPos + 8));
				lftArray[i + 3] -= Math.max(0, UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= Math.max(0, UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				i++;
			}
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void minusNegativeValues(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			final float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// Subtracting min(0, v) adds the magnitude of negative values: right {-4, 7}
				// raises the first element by 4 and leaves the second as it was.
				lftArray[i] -= Math.min(0, UNSAFE.getInt(rghtPos));
				lftArray[i + 1] -= Math.min(0, UNSAFE.getInt(rghtPos + 4));
				lftArray[i + 2] -= Math.min(0, UNSAFE.getInt(rghtPos + 8));
				lftArray[i + 3] -= Math.min(0, UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= Math.min(0, UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				i++;
			}
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFrom(
			final IVector left,
			final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			final float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// Plain assignment replaces the left element with the int converted to float; left
				// elements from index rghtLen onward are not touched.
				lftArray[i] = UNSAFE.getInt(rghtPos);
				lftArray[i + 1] = UNSAFE.getInt(rghtPos + 4);
				lftArray[i + 2] = UNSAFE.getInt(rghtPos + 8);
				lftArray[i + 3] = UNSAFE.getInt(rghtPos + 12);
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] = UNSAFE.getInt(rghtPos);
				rghtPos += 4;
				i++;
			}
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	
	/* OPERATIONS */
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void applyAsInt(
			final IVector left,
			final IVector right,
			final IntBinaryOperator operator) {
		// Only applyAsFloat takes an operator in this binding; this variant throws before
		// acquiring a fence or touching either vector.
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void applyAsLong(
			final IVector left,
			final IVector right,
			final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void applyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void applyAsFloat(
			final IVector left,
			final IVector right,
			final FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike the other operations, a failed first validation does not spin here; the whole
			// call is handed to slowApplyAsFloat, which starts again with its own fence and reads,
			// and this method then returns.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			
			final float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				// The operator is called once per element in index order, so an operator with side
				// effects sees elements 0, 1, 2 and 3 of each pass in turn.
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 4, lftArray);
				applyOperation(i + 2, operator, rghtPos + 8, lftArray);
				applyOperation(i + 3, operator, rghtPos + 12, lftArray);
				rghtPos += 16;
				i += 4;
			}
			// doRemains is skipped when the unrolled loop already reached maxPos; in that case it
			// would run zero steps anyway.
			if(maxPos != maxUnroll)
				doRemains(i, operator, rghtPos, lftArray, maxPos);
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}


	/**
	 * Fallback for applyAsFloat after a first read fails to validate: it repeats the setup but
	 * spins on volatile reads until a pair validates, then runs the same unrolled loop and tail.
	 */
	protected void slowApplyAsFloat(
			final IVector left,
			final IVector right,
			final FloatBinaryOperator operator) {
		// This fence is acquired while the caller's fence is still held, because applyAsFloat
		// calls this method from inside its own try block.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = 
				(IBlockVector<DirectIntegerVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition))
				while (!ABlockVector.validateBlock(
						rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()));
			
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final float[] lftArray = lft.getUnderlying();
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			
			int i = 0;
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 4, lftArray);
				applyOperation(i + 2, operator, rghtPos + 8, lftArray);
				applyOperation(i + 3, operator, rghtPos + 12, lftArray);
				rghtPos += 16;
				i += 4;
			}
			if(maxPos != maxUnroll)
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			
		} finally {
			if(fence != null)
				releaseFence(fence);
		}
	}


	/**
	 * Reads one int at rghtPos, widens it to float, passes the current left element and that value
	 * to the operator in that order, and stores the result back at index i.
	 */
	public static void applyOperation(
			final int i, final FloatBinaryOperator operator, 
			final long rghtPos, final float[] lftArray) {
		lftArray[i] = operator
				.applyAsFloat(lftArray[i], UNSAFE.getInt(rghtPos));
	}


	/**
	 * Finishes the elements the unrolled loop did not cover, starting at index i and address
	 * rghtPos and stepping 4 bytes per element until maxPos; the arguments are copied into locals
	 * so they can advance.
	 */
	public static void doRemains(
			final int i,
			final FloatBinaryOperator operator,
			final long rghtPos, final float[] lftArray,
			final long maxPos) {
		int idx = i;
		long rghtPosition = rghtPos;
		while (rghtPosition < maxPos) {
			applyOperation(idx, operator, rghtPosition, lftArray);
			rghtPosition += 4;
			idx++;
		}
	}
}
