/*
 * Performs element-wise arithmetic, copying, comparison and operator application between two
 * double vectors. Results are written straight into the left vector's memory through UNSAFE, while
 * the right vector is read element by element from its buffer block. Each implemented operation
 * follows one pattern: take a fence from the parent binding, cast both vectors to their block
 * types, and bounds-check the left vector against the right's size. It then gets an accepted block
 * and position pair for each side and walks the elements in an unrolled loop of four, followed by
 * a single-element tail. The fence is released in a finally block, so exceptions and early returns
 * also give it back.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between a left vector backed by DirectDoubleVectorBlock, which is changed in place, and
 * a right vector backed by BufferDoubleVectorBlock, which is only read. The unchecked casts in
 * each method assume exactly these block types without testing them.
 */
public class BufferDoubleToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds right into left element by element, left[i] = left[i] + right[i], for every index below
	 * right's size. The fence from acquireFence is held across the whole read-modify-write. It is
	 * released in finally only when acquireFence returned a non-null value.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			// Checks left from index 0 over rghtLen elements before any memory is touched, because
			// the UNSAFE reads and writes below do no bounds checking of their own.
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			// The first pair comes from the plain getters. Only when validateBlock rejects it does
			// the loop switch to the volatile getters, retrying until an accepted pair is seen, so
			// the common path skips the volatile reads.
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// Left is resolved after right with the same two-step read; its block and position
			// supply the base for the address computed below.
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			// rghtBlockAddr is the index in the right block where this vector starts; element k of
			// the vector is read at rghtBlockAddr + k.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			// lftPos is an absolute memory address for UNSAFE. The shift of 3 scales element
			// counts to bytes, 8 per double, which is why the address moves by 8 for one element
			// and by 32 for four.
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			// The unrolled loop runs only while lftPos is below maxUnroll. The tail loop then
			// carries on to maxPos from the same lftPos and k, so no element is visited twice.
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			// Each pass handles four elements, k through k+3, at byte offsets 0, 8, 16 and 24.
			// After two passes k is 8 and lftPos has moved 64 bytes, which keeps the index and the
			// address in step.
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readDouble(rghtBlockAddr + k));
				UNSAFE.putDouble(lftPos + 8L, UNSAFE.getDouble(lftPos + 8L) + rghtBlock.readDouble(rghtBlockAddr + k + 1));
				UNSAFE.putDouble(lftPos + 16L, UNSAFE.getDouble(lftPos + 16L) + rghtBlock.readDouble(rghtBlockAddr + k + 2));
				UNSAFE.putDouble(lftPos + 24L, UNSAFE.getDouble(lftPos + 24L) + rghtBlock.readDouble(rghtBlockAddr + k + 3));
			}
			// Tail loop resumes exactly where the unrolled loop stopped and handles one element
			// per pass.
			for (; lftPos < maxPos; lftPos += 8L, ++k) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readDouble(rghtBlockAddr + k));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element, since Math.max(0.0, r) turns negatives
	 * into zero. With left 2.0, a right value of 3.0 gives 5.0 and -3.0 leaves 2.0. A NaN in right
	 * still propagates, because Math.max returns NaN for it.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
				UNSAFE.putDouble(lftPos + 8L, UNSAFE.getDouble(lftPos + 8L) + Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 1)));
				UNSAFE.putDouble(lftPos + 16L, UNSAFE.getDouble(lftPos + 16L) + Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 2)));
				UNSAFE.putDouble(lftPos + 24L, UNSAFE.getDouble(lftPos + 24L) + Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 3)));
			}
			for (; lftPos < maxPos; lftPos += 8L, ++k) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element through Math.min(0.0, r). With left 2.0, a
	 * right value of -3.0 gives -1.0, while 3.0 leaves 2.0 unchanged.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
				UNSAFE.putDouble(lftPos + 8L, UNSAFE.getDouble(lftPos + 8L) + Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 1)));
				UNSAFE.putDouble(lftPos + 16L, UNSAFE.getDouble(lftPos + 16L) + Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 2)));
				UNSAFE.putDouble(lftPos + 24L, UNSAFE.getDouble(lftPos + 24L) + Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 3)));
			}
			for (; lftPos < maxPos; lftPos += 8L, ++k) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts right from left in place, left[i] = left[i] - right[i], with the same fence,
	 * validation and loop layout as plus.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readDouble(rghtBlockAddr + k));
				UNSAFE.putDouble(lftPos + 8L, UNSAFE.getDouble(lftPos + 8L) - rghtBlock.readDouble(rghtBlockAddr + k + 1));
				UNSAFE.putDouble(lftPos + 16L, UNSAFE.getDouble(lftPos + 16L) - rghtBlock.readDouble(rghtBlockAddr + k + 2));
				UNSAFE.putDouble(lftPos + 24L, UNSAFE.getDouble(lftPos + 24L) - rghtBlock.readDouble(rghtBlockAddr + k + 3));
			}
			for (; lftPos < maxPos; lftPos += 8L, ++k) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readDouble(rghtBlockAddr + k));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right elements; negatives are clamped to zero first. With left 2.0,
	 * a right value of 3.0 gives -1.0, while -3.0 leaves 2.0.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
				UNSAFE.putDouble(lftPos + 8L, UNSAFE.getDouble(lftPos + 8L) - Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 1)));
				UNSAFE.putDouble(lftPos + 16L, UNSAFE.getDouble(lftPos + 16L) - Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 2)));
				UNSAFE.putDouble(lftPos + 24L, UNSAFE.getDouble(lftPos + 24L) - Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 3)));
			}
			for (; lftPos < maxPos; lftPos += 8L, ++k) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0.0, r), so only negative right elements change left, and they raise it.
	 * With left 2.0, a right value of -3.0 gives 5.0, while 3.0 leaves 2.0.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
				UNSAFE.putDouble(lftPos + 8L, UNSAFE.getDouble(lftPos + 8L) - Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 1)));
				UNSAFE.putDouble(lftPos + 16L, UNSAFE.getDouble(lftPos + 16L) - Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 2)));
				UNSAFE.putDouble(lftPos + 24L, UNSAFE.getDouble(lftPos + 24L) - Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k + 3)));
			}
			for (; lftPos < maxPos; lftPos += 8L, ++k) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + k)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen elements of left with right's values, and left's old contents
	 * are never read. Both sides still go through validation, because left's block and position
	 * decide where the writes land.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				UNSAFE.putDouble(lftPos, rghtBlock.readDouble(rghtBlockAddr + k));
				UNSAFE.putDouble(lftPos + 8L, rghtBlock.readDouble(rghtBlockAddr + k + 1));
				UNSAFE.putDouble(lftPos + 16L, rghtBlock.readDouble(rghtBlockAddr + k + 2));
				UNSAFE.putDouble(lftPos + 24L, rghtBlock.readDouble(rghtBlockAddr + k + 3));
			}
			for (; lftPos < maxPos; lftPos += 8L, ++k) {
				UNSAFE.putDouble(lftPos, rghtBlock.readDouble(rghtBlockAddr + k));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Compares bit patterns instead of using ==. Under Double.doubleToLongBits two NaNs compare
	 * equal, while 0.0 and -0.0 do not. The method returns at the first mismatch, and finally
	 * still releases the fence on that early return.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			// Vectors of different sizes return false before any cast or block read takes place.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			// The end address is computed directly from rghtLen instead of through getMaxPos. With
			// rghtLen 5 it lies 40 bytes past lftPos, giving five comparisons. The loop is not
			// unrolled because it may exit at any element.
			final long maxLftPos = lftPos + (rghtLen << 3);
			for (int k = 0; lftPos < maxLftPos; lftPos += 8L, ++k) {
				if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + k)) != Double.doubleToLongBits(UNSAFE.getDouble(lftPos))) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Integer operators are not provided for this pairing. The call throws
	 * UnsupportedOperationException naming the concrete class, and no fence is taken.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Throws like applyAsInt; only double operators are applied by this binding.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each left element with operator.applyAsDouble(leftValue, rightValue). Unlike the
	 * arithmetic methods, it does not retry when a block and position pair fails validation. It
	 * hands the whole job to slowApplyAsDouble and returns before any element has been written.
	 */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsDouble acquires its own fence while this one is still held. This
				// method's finally releases the outer fence after that call returns.
				this.slowApplyAsDouble(left, right, operator);
				return;
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				this.slowApplyAsDouble(left, right, operator);
				return;
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			// Each applyOperation call reads the current left value and right element k, so the
			// operator gets left as its first argument and right as its second.
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				applyOperation(k, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(k + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 8L);
				applyOperation(k + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 16L);
				applyOperation(k + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 24L);
			}
			// doRemains is skipped when the unrolled loop already reached maxPos; otherwise it
			// continues from the current k and lftPos.
			if (maxPos != maxUnroll) {
				doRemains(k, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Float operators are rejected with UnsupportedOperationException, the same way as the int and
	 * long variants.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the operator, spinning until both blocks can be read consistently.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		// Mirrors applyAsDouble, except that a rejected block and position pair is re-read through
		// the volatile getters until accepted. It does not hand off the work, so after validation
		// it goes straight to the element loops.
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>)right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>)left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while(!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// if the block was modified right between the two volatile reads, we have to redo it
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while(!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int k;
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			long maxPos = getMaxPos(lftPos, rghtLen, 3);
			long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);
			for (k = 0; lftPos < maxUnroll; lftPos += 32L, k += 4) {
				applyOperation(k, operator, rghtBlock, rghtBlockAddr, lftPos);
				applyOperation(k + 1, operator, rghtBlock, rghtBlockAddr, lftPos + 8L);
				applyOperation(k + 2, operator, rghtBlock, rghtBlockAddr, lftPos + 16L);
				applyOperation(k + 3, operator, rghtBlock, rghtBlockAddr, lftPos + 24L);
			}
			if (maxPos != maxUnroll) {
				doRemains(k, operator, rghtBlock, rghtBlockAddr, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Updates the single left element at address lftPos using right element k, so the unrolled
	 * loops and doRemains share one per-element step. The caller must pass an address inside
	 * left's checked range, since the UNSAFE accesses are unchecked.
	 */
	public static void applyOperation(final int k, final DoubleBinaryOperator operator, final BufferDoubleVectorBlock rghtBlock, final int rghtBlockAddr, final long lftPos) {
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtBlock.readDouble(rghtBlockAddr + k)));
	}

	/**
	 * Finishes the tail from the given k and lftPos up to maxPos, one 8-byte element per step. If
	 * lftPos is already at or past maxPos, nothing is written.
	 */
	public static void doRemains(int k, final DoubleBinaryOperator operator, final BufferDoubleVectorBlock rghtBlock, final int rghtBlockAddr, long lftPos, final long maxPos) {
		for (; lftPos < maxPos; lftPos += 8L, ++k) {
			applyOperation(k, operator, rghtBlock, rghtBlockAddr, lftPos);
		}
	}

}
