/*
 * Adds, subtracts or copies the elements of an off-heap long vector into an off-heap float vector
 * in place, reading and writing raw memory through Unsafe. Each operation takes a fence and casts
 * both IVector arguments to block vectors. It range-checks the left against the right's length and
 * resolves a validated block and position for each side. It then walks the two raw addresses in
 * step, 8 bytes per long on the right and 4 per float on the left, first four elements at a time
 * and then one by one. Results go into left and right is only read; the variants differ only in
 * the per-element expression.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

@SuppressWarnings("restriction")
public class DirectLongToDirectFloatVectorBinding extends AVectorBinding {

	@SuppressWarnings({"cast", "unchecked"})
	@Override
	public void plus(IVector left, IVector right) {
		// The fence may be null, so the finally block releases it only when one was returned; the
		// try/finally also releases it when checkIndex or the block lookups throw.
		final Object fence = acquireFence();
		try {
			// The raw casts bind each side to the block type the loops assume: 8-byte longs on the
			// right and 4-byte floats on the left.
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();
			// The element count comes only from the right vector, so the left is checked against
			// that count before any raw write; raw Unsafe stores do no bounds checks of their own.
			lft.checkIndex(0, rghtLen);

			// Block and position are read as a pair so the address below is built from matching
			// values. The cheap plain read is tried first, and only when the pair fails validation
			// does the loop re-read both through the volatile getters. It has no bound and spins
			// for as long as validation keeps failing.
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The left vector is resolved the same way, independently of the right, so each side
			// gets its own validated pair.
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The shift arguments match the strides used below: 3 for longs (1 << 3 = 8 bytes) and
			// 2 for floats (1 << 2 = 4 bytes). Element i is at rghtPos + 8i on the right and
			// lftPos + 4i on the left.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// Both loop bounds are right-side addresses, and lftPos just advances at half the
			// stride. maxUnroll must stop where a whole group of four longs (32 bytes) still fits
			// below maxPos, or the unrolled body would run past the last element.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			// In float + long the long is promoted to float, so the sum is computed in float and
			// large longs lose precision. For example, 16777217L adds as 16777216f.
			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, (float)(UNSAFE.getFloat(lftPos) + UNSAFE.getLong(rghtPos)));
				UNSAFE.putFloat(lftPos + 4, (float)(UNSAFE.getFloat(lftPos + 4) + UNSAFE.getLong(rghtPos + 8)));
				UNSAFE.putFloat(lftPos + 8, (float)(UNSAFE.getFloat(lftPos + 8) + UNSAFE.getLong(rghtPos + 16)));
				UNSAFE.putFloat(lftPos + 12, (float) (UNSAFE.getFloat(lftPos + 12) + UNSAFE.getLong(rghtPos + 24)));
				// A group covers four elements: 32 bytes of longs on the right and 16 bytes of
				// floats on the left. If the unrolled bound covers 8 of 10 elements, two groups
				// run here and the loop below handles the last 2.
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			// The tail finishes the elements left over from the groups one by one and also covers
			// vectors shorter than four elements.
			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, (float)(UNSAFE.getFloat(lftPos) + UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds each right element to the matching left element only when it is positive. Math.max(0,
	 * x) turns negatives into 0, so a right value of -5 leaves the left unchanged and 7 adds 7.
	 */
	@SuppressWarnings({"cast", "unchecked"})
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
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

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				// Math.max(0, long) widens the literal 0 to long, so the clamp happens on the long
				// before its promotion to float.
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) + Math.max(0, UNSAFE.getLong(rghtPos))));
				UNSAFE.putFloat(lftPos + 4,
						(float)(UNSAFE.getFloat(lftPos + 4) + Math.max(0, UNSAFE.getLong(rghtPos + 8))));
				UNSAFE.putFloat(lftPos + 8,
						(float)(UNSAFE.getFloat(lftPos + 8) + Math.max(0, UNSAFE.getLong(rghtPos + 16))));
				UNSAFE.putFloat(lftPos + 12,
						(float) (UNSAFE.getFloat(lftPos + 12) + Math.max(0, UNSAFE.getLong(rghtPos + 24))));
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) + Math.max(0, UNSAFE.getLong(rghtPos))));
				rghtPos += 8;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative right elements. Math.min(0, x) turns positives into 0, so a right
	 * value of -3 lowers the left by 3 and 4 leaves it unchanged.
	 */
	@SuppressWarnings({"cast", "unchecked"})
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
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

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) + Math.min(0, UNSAFE.getLong(rghtPos))));
				UNSAFE.putFloat(lftPos + 4,
						(float)(UNSAFE.getFloat(lftPos + 4) + Math.min(0, UNSAFE.getLong(rghtPos + 8))));
				UNSAFE.putFloat(lftPos + 8,
						(float)(UNSAFE.getFloat(lftPos + 8) + Math.min(0, UNSAFE.getLong(rghtPos + 16))));
				UNSAFE.putFloat(lftPos + 12,
						(float) (UNSAFE.getFloat(lftPos + 12) + Math.min(0, UNSAFE.getLong(rghtPos + 24))));
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) + Math.min(0, UNSAFE.getLong(rghtPos))));
				rghtPos += 8;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the matching left element; the long is promoted to float
	 * before the subtraction, with the same precision loss as in plus.
	 */
	@SuppressWarnings({"cast", "unchecked"})
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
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

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, (float)(UNSAFE.getFloat(lftPos) - UNSAFE.getLong(rghtPos)));
				UNSAFE.putFloat(lftPos + 4,
						(float)(UNSAFE.getFloat(lftPos + 4) - UNSAFE.getLong(rghtPos + 8)));
				UNSAFE.putFloat(lftPos + 8,
						(float)(UNSAFE.getFloat(lftPos + 8) - UNSAFE.getLong(rghtPos + 16)));
				UNSAFE.putFloat(lftPos + 12,
						(float) (UNSAFE.getFloat(lftPos + 12) - UNSAFE.getLong(rghtPos + 24)));
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, (float)(UNSAFE.getFloat(lftPos) - UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values. A right value of 6 lowers the left by 6, and -2 is
	 * clamped to 0 and subtracts nothing.
	 */
	@SuppressWarnings({"cast", "unchecked"})
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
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

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) - Math.max(0, UNSAFE.getLong(rghtPos))));
				UNSAFE.putFloat(lftPos + 4,
						(float)(UNSAFE.getFloat(lftPos + 4) - Math.max(0, UNSAFE.getLong(rghtPos + 8))));
				UNSAFE.putFloat(lftPos + 8,
						(float)(UNSAFE.getFloat(lftPos + 8) - Math.max(0, UNSAFE.getLong(rghtPos + 16))));
				UNSAFE.putFloat(lftPos + 12,
						(float) (UNSAFE.getFloat(lftPos + 12) - Math.max(0, UNSAFE.getLong(rghtPos + 24))));
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) - Math.max(0, UNSAFE.getLong(rghtPos))));
				rghtPos += 8;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts min(0, x), so only negative right values count, and subtracting a negative raises
	 * the left. For example, a left of 1.5 with a right of -3 becomes 4.5, while a right of 3
	 * changes nothing.
	 */
	@SuppressWarnings({"cast", "unchecked"})
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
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

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) - Math.min(0, UNSAFE.getLong(rghtPos))));
				UNSAFE.putFloat(lftPos + 4,
						(float)(UNSAFE.getFloat(lftPos + 4) - Math.min(0, UNSAFE.getLong(rghtPos + 8))));
				UNSAFE.putFloat(lftPos + 8,
						(float)(UNSAFE.getFloat(lftPos + 8) - Math.min(0, UNSAFE.getLong(rghtPos + 16))));
				UNSAFE.putFloat(lftPos + 12,
						(float) (UNSAFE.getFloat(lftPos + 12) - Math.min(0, UNSAFE.getLong(rghtPos + 24))));
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos,
						(float)(UNSAFE.getFloat(lftPos) - Math.min(0, UNSAFE.getLong(rghtPos))));
				rghtPos += 8;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right's values converted from long to
	 * float, without reading the old left values.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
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

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				// The (float) cast rounds longs beyond float precision to the nearest
				// representable value.
				UNSAFE.putFloat(lftPos, (float)(UNSAFE.getLong(rghtPos)));
				UNSAFE.putFloat(lftPos + 4, (float)(UNSAFE.getLong(rghtPos + 8)));
				UNSAFE.putFloat(lftPos + 8, (float)(UNSAFE.getLong(rghtPos + 16)));
				UNSAFE.putFloat(lftPos + 12, (float) (UNSAFE.getLong(rghtPos + 24)));
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, (float)(UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false for every pair of vectors without reading their contents.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the float operator form has a body here; this int form throws for every call, as do the
	 * long and double forms below.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies operator(leftValue, rightValue) to each pair and stores the result in the left
	 * element. Unlike the other methods, a block pair that fails validation on its first plain
	 * read is not retried here; the whole call goes to slowApplyAsFloat, which waits on volatile
	 * reads.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The early return exits through the finally block, so this call's fence is released
			// after the slow path has run with its own fence.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 8, lftPos + 4);
				applyOperation(operator, rghtPos + 16, lftPos + 8);
				applyOperation(operator, rghtPos + 24, lftPos + 12);
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			// doRemains is only called when the unrolled bound stopped short of maxPos, that is,
			// when the length leaves a partial group of one to three elements.
			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as applyAsFloat, but it re-reads each side's block and position through the
	 * volatile getters until validation passes, instead of giving up.
	 */
	@SuppressWarnings("unchecked")
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector) left;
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

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);

			while (rghtPos < maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 8, lftPos + 4);
				applyOperation(operator, rghtPos + 16, lftPos + 8);
				applyOperation(operator, rghtPos + 24, lftPos + 12);
				rghtPos += 4 * 8;
				lftPos += 4 * 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the float at lftPos and the long at rghtPos, passes them to the operator as its first
	 * and second arguments, and writes the result back to lftPos. The caller must supply addresses
	 * inside valid blocks, because nothing here checks them.
	 */
	public static void applyOperation(FloatBinaryOperator operator, long rghtPos, long lftPos) {
		UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), UNSAFE.getLong(rghtPos)));
	}

	/**
	 * Handles the tail one element at a time from the given addresses up to the exclusive
	 * right-side bound maxPos. If rghtPos already equals maxPos, nothing runs.
	 */
	public static void doRemains(FloatBinaryOperator operator, long rghtPos, long lftPos, final long maxPos) {
		// The parameters are local copies, so advancing them here leaves the caller's positions
		// unchanged.
		while (rghtPos < maxPos) {
			applyOperation(operator, rghtPos, lftPos);
			rghtPos += 8;
			lftPos += 4;
		}
	}
}
