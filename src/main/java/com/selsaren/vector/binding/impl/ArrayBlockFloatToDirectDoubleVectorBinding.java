/*
 * Applies element-wise arithmetic between two block vectors, reading float elements from the right
 * vector's array block and updating double elements in the left vector's direct block in place.
 * Each operation first resolves a consistent block and position for the right vector and then the
 * left, turns the left position into an address with getPos, and walks rghtLen elements. The walk
 * is a four-element unrolled loop followed by a one-element tail. All per-element writes go
 * through UNSAFE at addresses derived from the left block. The right side is read by element index
 * through readFloat.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The casts in every method fail with ClassCastException when an argument is not an IBlockVector,
 * or later, when getBlock returns a block of another type. The left argument is always the one
 * written, and right's size sets how many elements are touched. Left elements past that count are
 * left as they were.
 */
public class ArrayBlockFloatToDirectDoubleVectorBinding extends AVectorBinding {
	/**
	 * Adds each right float, widened to double, to the matching left double, so left[k] becomes
	 * left[k] + right[k] for k from 0 up to right's size.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The generic casts are unchecked. The element types are only enforced when getBlock
		// results are assigned to the typed locals below.
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		// Checks the left vector against the range [0, rghtLen) before any raw write, so the
		// unchecked UNSAFE stores further down depend on this call to keep them inside the left
		// vector.
		lft.checkIndex(0, rghtLen);
		
		// The right pair is settled before the left pair. A plain read is tried first, and the
		// volatile getters are only used when validateBlock rejects that pair. The retry loop has
		// no bound, so it spins for as long as validation keeps failing.
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		// Element index of the right vector's first element inside its array block. The loops add
		// the running counter i to it, so right is addressed in elements, not bytes.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			// log2el of 3 makes each left step 1 << 3 = 8 bytes, the width of one double. The
			// right index still moves by 1 per element.
			final int log2el = 3;
			// lftPos is passed straight to UNSAFE as the address of the current left element, so
			// it must come from getPos on the resolved block, not from lftPosition itself.
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			// The unrolled loop tests only lftPos < maxUnroll before doing four writes. It relies
			// on getMaxUnroll leaving room for four whole elements below maxPos on every pass it
			// allows.
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					// With lftPos starting at A, one pass updates the doubles at A, A+8, A+16 and
					// A+24 from right indices i to i+3. The next pass then starts at A+32 with i
					// four higher.
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
					UNSAFE.putDouble(lftPos + (1 << log2el), UNSAFE.getDouble(lftPos + (1 << log2el)) + rghtBlock.readFloat(rghtBlockAddr + i + 1));
					UNSAFE.putDouble(lftPos + (2 << log2el), UNSAFE.getDouble(lftPos + (2 << log2el)) + rghtBlock.readFloat(rghtBlockAddr + i + 2));
					UNSAFE.putDouble(lftPos + (3 << log2el), UNSAFE.getDouble(lftPos + (3 << log2el)) + rghtBlock.readFloat(rghtBlockAddr + i + 3));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				// Finishes the elements left over after the unrolled passes, one per step. It does
				// nothing when the unrolled loop already reached maxPos.
				while (lftPos < maxPos) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
					lftPos += 1 << log2el;
					++i;
				}
			}
		}
		
		
	}
	
	/**
	 * Adds only the positive part of each right value. Math.max(0, x) turns negatives into 0, so
	 * right values 2.0f and -3.5f add 2.0 and 0.0 respectively. A NaN in right still propagates,
	 * because Math.max returns NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					// The int 0 is promoted so that Math.max(float, float) is chosen. Its float
					// result is then widened to double for the addition.
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					UNSAFE.putDouble(lftPos + (1 << log2el), UNSAFE.getDouble(lftPos + (1 << log2el)) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
					UNSAFE.putDouble(lftPos + (2 << log2el), UNSAFE.getDouble(lftPos + (2 << log2el)) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
					UNSAFE.putDouble(lftPos + (3 << log2el), UNSAFE.getDouble(lftPos + (3 << log2el)) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				while (lftPos < maxPos) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					lftPos += 1 << log2el;
					++i;
				}
			}
		}
		
		
	}
	
	/**
	 * Adds only the negative part of each right value through Math.min(0, x). A right value of
	 * -1.5f lowers left by 1.5, and 4.0f leaves left unchanged.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					UNSAFE.putDouble(lftPos + (1 << log2el), UNSAFE.getDouble(lftPos + (1 << log2el)) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
					UNSAFE.putDouble(lftPos + (2 << log2el), UNSAFE.getDouble(lftPos + (2 << log2el)) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
					UNSAFE.putDouble(lftPos + (3 << log2el), UNSAFE.getDouble(lftPos + (3 << log2el)) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				while (lftPos < maxPos) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					lftPos += 1 << log2el;
					++i;
				}
			}
		}
		
		
	}
	
	/**
	 * Subtracts each right float, widened to double, from the matching left double in place. It
	 * uses the same address walk as plus.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
					UNSAFE.putDouble(lftPos + (1 << log2el), UNSAFE.getDouble(lftPos + (1 << log2el)) - rghtBlock.readFloat(rghtBlockAddr + i + 1));
					UNSAFE.putDouble(lftPos + (2 << log2el), UNSAFE.getDouble(lftPos + (2 << log2el)) - rghtBlock.readFloat(rghtBlockAddr + i + 2));
					UNSAFE.putDouble(lftPos + (3 << log2el), UNSAFE.getDouble(lftPos + (3 << log2el)) - rghtBlock.readFloat(rghtBlockAddr + i + 3));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				while (lftPos < maxPos) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
					lftPos += 1 << log2el;
					++i;
				}
			}
		}
		
		
	}
	
	/**
	 * Subtracts only positive right values. For example, left 5.0 with right 2.0f becomes 3.0,
	 * while right -1.0f subtracts 0 and leaves 5.0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					UNSAFE.putDouble(lftPos + (1 << log2el), UNSAFE.getDouble(lftPos + (1 << log2el)) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
					UNSAFE.putDouble(lftPos + (2 << log2el), UNSAFE.getDouble(lftPos + (2 << log2el)) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
					UNSAFE.putDouble(lftPos + (3 << log2el), UNSAFE.getDouble(lftPos + (3 << log2el)) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				while (lftPos < maxPos) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					lftPos += 1 << log2el;
					++i;
				}
			}
		}
		
		
	}
	
	/**
	 * Subtracts Math.min(0, x), so only negative right values act, and they raise left. Left 5.0
	 * with right -1.5f becomes 6.5, and right 2.0f changes nothing.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					UNSAFE.putDouble(lftPos + (1 << log2el), UNSAFE.getDouble(lftPos + (1 << log2el)) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 1)));
					UNSAFE.putDouble(lftPos + (2 << log2el), UNSAFE.getDouble(lftPos + (2 << log2el)) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 2)));
					UNSAFE.putDouble(lftPos + (3 << log2el), UNSAFE.getDouble(lftPos + (3 << log2el)) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i + 3)));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				while (lftPos < maxPos) {
					UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
					lftPos += 1 << log2el;
					++i;
				}
			}
		}
		
		
	}
	
	
	/**
	 * Overwrites the first rghtLen left doubles with the right floats. Widening float to double is
	 * exact, so each copied value equals its source.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					// The old left value is never read here, unlike the arithmetic methods, so
					// these are plain stores rather than read-modify-write steps.
					UNSAFE.putDouble(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
					UNSAFE.putDouble(lftPos + (1 << log2el), rghtBlock.readFloat(rghtBlockAddr + i + 1));
					UNSAFE.putDouble(lftPos + (2 << log2el), rghtBlock.readFloat(rghtBlockAddr + i + 2));
					UNSAFE.putDouble(lftPos + (3 << log2el), rghtBlock.readFloat(rghtBlockAddr + i + 3));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				while (lftPos < maxPos) {
					UNSAFE.putDouble(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
					lftPos += 1 << log2el;
					++i;
				}
			}
		}
		
		
	}
	
	/**
	 * Returns false for every pair, without reading either vector.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
		
	}
	
	/**
	 * Integer, long and float operators are rejected with UnsupportedOperationException. Only the
	 * double operator form is carried out by this binding.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	/**
	 * Replaces each left double with operator.applyAsDouble(leftValue, rightValue), where the
	 * right float is widened before the call. Unlike the other methods, a failed first validation
	 * does not retry in place but hands the whole call to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// No left memory has been written yet at this point, so restarting the full operation
			// in slowApplyAsDouble repeats no element.
			slowApplyAsDouble(left, right, operator);
			return;
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					// Each unrolled step delegates to applyOperation with the element's own
					// address. The operator therefore runs once per element, in ascending index
					// order.
					applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
					applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + (1 << log2el));
					applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + (2 << log2el));
					applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + (3 << log2el));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				// doRemains is only entered when the tail end differs from the unrolled end. When
				// they are equal, its loop would not run anyway.
				if (maxPos != maxUnroll) {
					doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
				}
			}
		}
	}
	
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	/**
	 * Performs the same work as applyAsDouble, but spins on the volatile getters until both block
	 * and position pairs validate. It also re-runs the size check, since it is entered with the
	 * original arguments.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
		
		int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		ArrayFloatVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Re-read until the block and position are consistent
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		
		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// Re-read until the block and position are consistent
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int unrollFactorPower = 32;
		
		{
			final int log2el = 3;
			long lftPos = getPos(lftBlock, lftPosition, log2el);
			final long maxPos = getMaxPos(lftPos, rghtLen, log2el);
			final long maxUnroll = getMaxUnroll(lftPos, rghtLen, log2el, unrollFactorPower);
			{
				int i = 0;
				while (lftPos < maxUnroll) {
					applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
					applyOperation(i + 1, operator, rghtBlock, rghtBlockAddr, lftPos + (1 << log2el));
					applyOperation(i + 2, operator, rghtBlock, rghtBlockAddr, lftPos + (2 << log2el));
					applyOperation(i + 3, operator, rghtBlock, rghtBlockAddr, lftPos + (3 << log2el));
					
					lftPos += 4 << log2el;
					i += 4;
				}
				
				if (maxPos != maxUnroll) {
					doRemains(i, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
				}
			}
		}
	}
	
	/**
	 * Performs one read-modify-write of the left double at lftPos. The left value is the
	 * operator's first argument, and right element rghtBlockAddr + i is the second.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, ArrayFloatVector rghtBlock, int rghtBlockAddr, long lftPos) {
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtBlock.readFloat(rghtBlockAddr + i)));
	}
	
	/**
	 * Applies the operator element by element from lftPos up to maxPos. The 8-byte stride is fixed
	 * as 1 << 3 here, so it only matches callers that use log2el of 3. lftPos and i are
	 * parameters, so the caller's copies are left unchanged.
	 */
	public static void doRemains(int i, DoubleBinaryOperator operator, ArrayFloatVector rghtBlock, int rghtBlockAddr, long lftPos, final long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			
			lftPos += 1 << 3;
			++i;
		}
	}
}
