/*
 * Adds, subtracts, copies, compares or combines element-wise the longs of a right-hand vector
 * stored in a DirectLongVectorBlock into the long[] of a left-hand ArrayLongVector, writing
 * results into the left array in place. Every operation casts both arguments, reads a block and
 * position pair from the right vector and re-reads it through the volatile getters until
 * ABlockVector.validateBlock accepts it. It then walks the right memory eight bytes per long with
 * UNSAFE.getLong, in a four-long unrolled loop followed by a one-long tail loop. Each operation
 * runs between acquireFence and releaseFence, releasing the fence in a finally block even when it
 * returns early or throws.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimized binding from a {@link DirectLongVectorBlock} backed vector into an {@link ArrayLongVector}
 */
@SuppressWarnings("restriction")
public class DirectLongToArrayLongVectorBinding extends AVectorBinding {


	/**
	 * Adds each right long to the left element at the same index; long addition wraps silently on
	 * overflow, so Long.MAX_VALUE plus 1 leaves Long.MIN_VALUE.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is held for the whole read of the right memory and released in the finally
		// block below, so an exception or an early return still releases it.
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;
			
			final int rghtLen = rght.size();
	
			// Called before any right memory is read or any left element is written, with the
			// right length as the count of left indices the loops will touch.
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// If the pair read through the plain getters does not validate, both values are
			// re-read through the volatile getters until validateBlock accepts them; this loop has
			// no exit other than a valid pair.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			// The shift of 3 matches eight-byte longs, and rghtPos becomes the address read by
			// UNSAFE.getLong for index 0.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			// maxPos bounds the tail loop and maxUnroll bounds the unrolled loop, whose step is 32
			// bytes, four longs of eight bytes each.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			// Each pass handles four longs at byte offsets 0, 8, 16 and 24 from rghtPos and
			// advances the left index i by 4 to keep it paired with the right address.
			while (rghtPos < maxUnroll) {
				lftArray[i    ] += UNSAFE.getLong(rghtPos);
				lftArray[i + 1] += UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] += UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] += UNSAFE.getLong(rghtPos + 24L);
	
				rghtPos += 32L;
				i += 4;
			}
			// Continues from where the unrolled loop stopped, one long at a time, until rghtPos
			// reaches maxPos; i keeps counting from its unrolled value.
			while (rghtPos < maxPos) {
				lftArray[i] += UNSAFE.getLong(rghtPos);
				rghtPos += 8L;
				i++;
			}
		} finally {
			// acquireFence may return null, and releaseFence is only called for a non-null fence.
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}


	/**
	 * Adds only the positive part of each right long: Math.max(0, x) turns a right value of -5
	 * into 0, leaving the left element unchanged, while a right value of 7 adds 7.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;
			
			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i    ] += Math.max(0, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] += Math.max(0, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] += Math.max(0, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] += Math.max(0, UNSAFE.getLong(rghtPos + 24L));
	
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] += Math.max(0, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}


	/**
	 * Adds only the negative part of each right long: Math.min(0, x) turns a right value of 7 into
	 * 0, while a right value of -5 lowers the left element by 5.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;
			
			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i    ] += Math.min(0, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] += Math.min(0, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] += Math.min(0, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] += Math.min(0, UNSAFE.getLong(rghtPos + 24L));
	
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] += Math.min(0, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}


	/**
	 * Subtracts each right long from the left element at the same index, with the same wrapping
	 * overflow as long subtraction, so Long.MIN_VALUE minus 1 gives Long.MAX_VALUE.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;
			
			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i    ] -= UNSAFE.getLong(rghtPos);
				lftArray[i + 1] -= UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] -= UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] -= UNSAFE.getLong(rghtPos + 24L);
	
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= UNSAFE.getLong(rghtPos);
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}


	/**
	 * Subtracts only the positive part of each right long: a right value of 7 lowers the left
	 * element by 7, while a right value of -5 becomes 0 and changes nothing.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;
			
			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i    ] -= Math.max(0, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] -= Math.max(0, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] -= Math.max(0, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] -= Math.max(0, UNSAFE.getLong(rghtPos + 24L));
	
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= Math.max(0, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}


	/**
	 * Subtracts only the negative part of each right long, so negative right values raise the left
	 * element: a right value of -5 gives a subtraction of -5, adding 5, while a right value of 7
	 * becomes 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;

			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i    ] -= Math.min(0, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] -= Math.min(0, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] -= Math.min(0, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] -= Math.min(0, UNSAFE.getLong(rghtPos + 24L));
	
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= Math.min(0, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Overwrites the left elements with the right longs, index by index; only the left indices
	 * reached by the two loops are written, and any left element past them keeps its value.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;

			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftArray[i    ] = UNSAFE.getLong(rghtPos);
				lftArray[i + 1] = UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] = UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] = UNSAFE.getLong(rghtPos + 24L);
	
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] = UNSAFE.getLong(rghtPos);
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Returns true only when both vectors have the same size and every right long equals the left
	 * element at the same index.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try{
			// The size check comes before the casts, so vectors of different sizes return false
			// without reading any right memory.
			if (right.size() != left.size()) {
				return false;
			}

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;
	
			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			// Unlike the other operations there is no unrolled pass; the end address is the start
			// plus the length times eight bytes, for example 10 longs from address A end at A +
			// 80. With a length of 0 the loop is skipped and the method returns true.
			final long maxUnroll = rghtPos + ((long) rghtLen << 3);

			int i = 0;
			while (rghtPos < maxUnroll) {
				// Returns at the first mismatch; the finally block still releases the fence.
				if (UNSAFE.getLong(rghtPos) != lftArray[i]) {
					return false;
				}
				rghtPos += 8L;
				i++;
			}
			
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Int results are not supported for this long-to-long binding, and the method always throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());		
	}


	/**
	 * Replaces each left element with operator.applyAsLong(left element, right long) through
	 * applyOperation, using the same unrolled loop and tail as the arithmetic methods.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;
		
			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Instead of spinning on the volatile getters here, an invalid first read hands the
			// whole operation to slowApplyAsLong, which does the re-read loop; the return keeps
			// the operator from being applied a second time.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// do not loop, just fallback to the slower method
				slowApplyAsLong(left, right, operator);
				return;
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;

			while (rghtPos < maxUnroll) {
				applyOperation(i	  , operator, rghtPos		 , lftArray);
				applyOperation(i + 1, operator, rghtPos + 8L , lftArray);
				applyOperation(i + 2, operator, rghtPos + 16L, lftArray);
				applyOperation(i + 3, operator, rghtPos + 24L, lftArray);
	
				rghtPos += 32L;
				i += 4;
			}
			// The tail is run through doRemains only when the two bounds differ.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * As with applyAsInt, double results are not supported for this long-to-long binding and
	 * always throw UnsupportedOperationException.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
	    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());		
	}

	/**
	 * Float results are not supported either and always throw UnsupportedOperationException.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		 throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());		
	}

	
	/**
	 * Does the same work as applyAsLong but retries through the volatile getters until the block
	 * and position validate, instead of giving up on the first invalid read.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		// When reached from applyAsLong this acquires a second fence while the caller's fence is
		// still held; this fence is released here, and the caller's fence in the caller's finally
		// block.
		Object fence = acquireFence();
		try{
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>)right;
			final ArrayLongVector lft = (ArrayLongVector) left;

			final int rghtLen = rght.size();
	
			lft.checkIndex(0, rghtLen);
	
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
	
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
	
			final long[] lftArray = lft.getUnderlying();
	
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
	
			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i	  , operator, rghtPos		 , lftArray);
				applyOperation(i + 1, operator, rghtPos + 8L , lftArray);
				applyOperation(i + 2, operator, rghtPos + 16L, lftArray);
				applyOperation(i + 3, operator, rghtPos + 24L, lftArray);

				rghtPos += 32L;
				i += 4;
			}
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Stores in {@code lftArray[i]} the result of the operator applied to
	 * {@code lftArray[i]} and the long read at the address {@code rghtPos}.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, long rghtPos, final long[] lftArray) {
		// The left element is the first operand and the right long the second, which matters for
		// operators that are not symmetric, such as subtraction: with left 10 and right 3, (a, b)
		// -> a - b stores 7.
		lftArray[i] = operator.applyAsLong(lftArray[i], UNSAFE.getLong(rghtPos));
	}


	/**
	 * Applies the operator to the elements left between {@code rghtPos} and {@code maxPos},
	 * one long at a time, starting at index {@code i} of {@code lftArray}.
	 */
	public static void doRemains(int i, LongBinaryOperator operator, long rghtPos, final long[] lftArray,
			final long maxPos) {
		// Reads one long per pass and advances rghtPos by eight bytes and i by one, so the left
		// index stays paired with the right address; nothing is applied if rghtPos already equals
		// or exceeds maxPos.
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftArray);
			rghtPos += 8L;
			i++;
		}
	}


}
