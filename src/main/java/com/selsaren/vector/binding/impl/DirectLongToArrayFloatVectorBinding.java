package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectLongToArrayFloatVectorBinding extends AVectorBinding {
	public DirectLongToArrayFloatVectorBinding() {
	}

	@Override
	public void plus(IVector left, IVector right) {
		// The fence is held for the whole read of off-heap memory and released in finally, even if
		// a cast, index check or read throws.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			// This requires the left array to hold at least rghtLen slots before any direct write.
			// Without it the index i could run past the float array.
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			// The block and position are read without a volatile access first, which is enough
			// when they are already consistent. Otherwise the loop below spins on volatile
			// re-reads until a matching pair is seen, and never gives up.
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			// The shift of 3 matches the 8-byte width of a long, so every offset below moves in
			// steps of 8 and each long read maps to one float slot.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			// Each pass handles four longs (4 x 8 = 32 bytes) and four array slots, so rghtPos and
			// i stay in step. For example, with 10 elements and an unrolled end covering 8 of
			// them, this loop does two passes and the tail loop handles the last 2.
			while (rghtPos < maxUnroll) {
				// Casting a long to float keeps only 24 bits of precision, so magnitudes above
				// 2^24 are rounded before the addition.
				lftArray[i] += (float) UNSAFE.getLong(rghtPos);
				lftArray[i + 1] += (float) UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] += (float) UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] += (float) UNSAFE.getLong(rghtPos + 24L);
				rghtPos += 32L;
				i += 4;
			}
			// This loop handles the elements left after the groups of four. It does nothing when
			// rghtLen is zero or a multiple of the unroll width.
			while (rghtPos < maxPos) {
				lftArray[i] += (float) UNSAFE.getLong(rghtPos);
				rghtPos += 8L;
				i++;
			}
		} finally {
			// acquireFence may return null, and in that case there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Only non-negative values are added. Math.max with 0 turns every negative long
				// into 0 before the cast.
				lftArray[i] += (float) Math.max(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] += (float) Math.max(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] += (float) Math.max(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] += (float) Math.max(0L, UNSAFE.getLong(rghtPos + 24L));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] += (float) Math.max(0L, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Only non-positive values are added. Math.min with 0 turns every positive long
				// into 0, so the sum can only decrease or stay the same.
				lftArray[i] += (float) Math.min(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] += (float) Math.min(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] += (float) Math.min(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] += (float) Math.min(0L, UNSAFE.getLong(rghtPos + 24L));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] += (float) Math.min(0L, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// This is the same traversal as plus, but it subtracts. The long-to-float rounding
				// still applies before the subtraction.
				lftArray[i] -= (float) UNSAFE.getLong(rghtPos);
				lftArray[i + 1] -= (float) UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] -= (float) UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] -= (float) UNSAFE.getLong(rghtPos + 24L);
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= (float) UNSAFE.getLong(rghtPos);
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Negative longs contribute 0, so the left values can only decrease or stay the
				// same.
				lftArray[i] -= (float) Math.max(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] -= (float) Math.max(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] -= (float) Math.max(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] -= (float) Math.max(0L, UNSAFE.getLong(rghtPos + 24L));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= (float) Math.max(0L, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Subtracting a non-positive value means the left values can only increase or stay
				// the same.
				lftArray[i] -= (float) Math.min(0L, UNSAFE.getLong(rghtPos));
				lftArray[i + 1] -= (float) Math.min(0L, UNSAFE.getLong(rghtPos + 8L));
				lftArray[i + 2] -= (float) Math.min(0L, UNSAFE.getLong(rghtPos + 16L));
				lftArray[i + 3] -= (float) Math.min(0L, UNSAFE.getLong(rghtPos + 24L));
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] -= (float) Math.min(0L, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Every left slot from 0 to rghtLen-1 is overwritten. Slots beyond rghtLen in the
				// left array are left untouched.
				lftArray[i] = (float) UNSAFE.getLong(rghtPos);
				lftArray[i + 1] = (float) UNSAFE.getLong(rghtPos + 8L);
				lftArray[i + 2] = (float) UNSAFE.getLong(rghtPos + 16L);
				lftArray[i + 3] = (float) UNSAFE.getLong(rghtPos + 24L);
				rghtPos += 32L;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftArray[i] = (float) UNSAFE.getLong(rghtPos);
				rghtPos += 8L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// This always reports the vectors as unequal, whatever their contents.
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Only float results are supported by this binding. The int, long and double variants
		// always throw.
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
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** If the case is not valid let the other function handle it */
				slowApplyAsFloat(left, right, operator);
				// The return is needed so that the fast path does not run again on the invalid
				// block after the slow path has already written the left array.
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 8L, lftArray);
				applyOperation(i + 2, operator, rghtPos + 16L, lftArray);
				applyOperation(i + 3, operator, rghtPos + 24L, lftArray);
				rghtPos += 32L;
				i += 4;
			}
			// The tail is only processed when the unrolled range stops short of the data end.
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
	 * This follows the same steps as applyAsFloat, but it waits with volatile re-reads until the
	 * block and position validate, instead of falling back.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final ArrayFloatVector lft = (ArrayFloatVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			/** Get position on the right of the operation */
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			/** Check block is valid */
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				/** Update variables if block validation fails */
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/** Repeat the action while block wasn't valid */
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final float[] lftArray = lft.getUnderlying();
			/** Get end of validity of right data */
			final long maxPos = getMaxPos(rghtPos, rghtLen, 3);
			/** Get position of end of unrolled action */
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 3, 32);
			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftArray);
				applyOperation(i + 1, operator, rghtPos + 8L, lftArray);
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
	 * The long read from rghtPos is widened to float when passed to the operator, so it is rounded
	 * the same way as in the cast loops. The operator receives the current left value first.
	 */
	public static void applyOperation(final int i, final FloatBinaryOperator operator, final long rghtPos, final float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], UNSAFE.getLong(rghtPos));
	}

	/**
	 * This processes the elements from rghtPos up to maxPos one long at a time, writing at i
	 * onward. It does nothing when rghtPos is already at or past maxPos.
	 */
	public static void doRemains(
		int i,
		final FloatBinaryOperator operator,
		final long rghtPos,
		final float[] lftArray,
		long maxPos) {
		long pos = rghtPos;
		while (pos < maxPos) {
			applyOperation(i, operator, pos, lftArray);
			pos += 8L;
			i++;
		}
	}

}
