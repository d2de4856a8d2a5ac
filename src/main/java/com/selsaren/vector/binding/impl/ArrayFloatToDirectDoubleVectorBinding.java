/*
 * Applies element-wise arithmetic, copying and caller-supplied double operators from a float-array
 * vector (right) onto a block vector of off-heap doubles (left), changing left in place. Each
 * operation casts both vectors, checks left against the right's length, and obtains a
 * block/position pair that ABlockVector.validateBlock accepts. It then walks left's memory with
 * UNSAFE, eight bytes per element, while an int index walks the float array in step. Four elements
 * are handled per pass, and a one-at-a-time loop finishes the rest. Every float is widened to
 * double before it is combined, so no float rounding enters the stored result.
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
 * Binding for the float-array-right, direct-double-left pair; both casts in every method throw
 * ClassCastException if called with any other vector types.
 */
@SuppressWarnings({"restriction"})
public class ArrayFloatToDirectDoubleVectorBinding extends AVectorBinding {

	// Adds right[i] to left[i] for each index of right, widening each float to double inside the
	// addition.
	@Override
	public void plus(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		// Left's length is never read here; checkIndex(0, rghtLen) is the only guard before raw
		// writes of rghtLen doubles.
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// The first read uses the plain getters; only when that pair fails validation does the
		// loop re-read both through the volatile getters, repeating until validateBlock accepts a
		// pair. Block and position must come from one accepted pair or the computed address could
		// belong to a different block.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		// The last argument of getMaxUnroll, 32, matches the per-pass byte step of the unrolled
		// loop below: four doubles of Double.BYTES each.
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		// Four doubles per pass. i grows by 4 while lftPos grows by 32 bytes, so rghtArray[i + k]
		// always pairs with the double at lftPos + k * Double.BYTES.
		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
			UNSAFE.putDouble(lftPos + Double.BYTES, UNSAFE.getDouble(lftPos + Double.BYTES) + rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 2 * Double.BYTES, UNSAFE.getDouble(lftPos + 2 * Double.BYTES) + rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 3 * Double.BYTES, UNSAFE.getDouble(lftPos + 3 * Double.BYTES) + rghtArray[i + 3]);
			lftPos += 32L;
			i += 4;
		}
		// Finishes the elements the unrolled loop left between lftPos and maxPos, one double at a
		// time. For example, with six elements one unrolled pass would cover indexes 0 to 3 and
		// this loop 4 and 5.
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
			lftPos += Double.BYTES;
			i++;
		}

	}

	// Adds only the non-negative part of each right value. Math.max(0, x) is computed in float, so
	// a negative value contributes zero: right [-1.5, 2.0] on left [1.0, 1.0] gives [1.0, 3.0].
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			// Math.max returns NaN when x is NaN, so a NaN on the right still turns the left
			// element into NaN.
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + Double.BYTES, UNSAFE.getDouble(lftPos + Double.BYTES) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 2 * Double.BYTES, UNSAFE.getDouble(lftPos + 2 * Double.BYTES) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 3 * Double.BYTES, UNSAFE.getDouble(lftPos + 3 * Double.BYTES) + Math.max(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
			lftPos += Double.BYTES;
			i++;
		}
	}

	// Adds only the non-positive part of each right value via Math.min(0, x): right [-1.5, 2.0] on
	// left [1.0, 1.0] gives [-0.5, 1.0].
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + Double.BYTES, UNSAFE.getDouble(lftPos + Double.BYTES) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 2 * Double.BYTES, UNSAFE.getDouble(lftPos + 2 * Double.BYTES) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 3 * Double.BYTES, UNSAFE.getDouble(lftPos + 3 * Double.BYTES) + Math.min(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += Double.BYTES;
			i++;
		}
	}

	// Subtracts right[i] from left[i] for each index of right, with the same address and index
	// stepping as plus.
	@Override
	public void minus(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
			UNSAFE.putDouble(lftPos + Double.BYTES, UNSAFE.getDouble(lftPos + Double.BYTES) - rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 2 * Double.BYTES, UNSAFE.getDouble(lftPos + 2 * Double.BYTES) - rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 3 * Double.BYTES, UNSAFE.getDouble(lftPos + 3 * Double.BYTES) - rghtArray[i + 3]);
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
			lftPos += Double.BYTES;
			i++;
		}
	}

	// Subtracts only positive right values: left 5.0 minus max(0, 2.0) gives 3.0, while a right
	// value of -2.0 subtracts zero and leaves 5.0.
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + Double.BYTES, UNSAFE.getDouble(lftPos + Double.BYTES) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 2 * Double.BYTES, UNSAFE.getDouble(lftPos + 2 * Double.BYTES) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 3 * Double.BYTES, UNSAFE.getDouble(lftPos + 3 * Double.BYTES) - Math.max(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += Double.BYTES;
			i++;
		}
	}

	// Subtracts Math.min(0, x), so a negative right value raises the left element by its
	// magnitude: left 1.0 with x = -2.0 gives 3.0, and x = 5.0 leaves 1.0 unchanged.
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putDouble(lftPos + Double.BYTES, UNSAFE.getDouble(lftPos + Double.BYTES) - Math.min(0, rghtArray[i + 1]));
			UNSAFE.putDouble(lftPos + 2 * Double.BYTES, UNSAFE.getDouble(lftPos + 2 * Double.BYTES) - Math.min(0, rghtArray[i + 2]));
			UNSAFE.putDouble(lftPos + 3 * Double.BYTES, UNSAFE.getDouble(lftPos + 3 * Double.BYTES) - Math.min(0, rghtArray[i + 3]));
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
			lftPos += Double.BYTES;
			i++;
		}
	}

	// Overwrites left[i] with the widened right[i] without reading the old value; left elements at
	// or beyond right's length are not written.
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		// Each float is widened exactly to double by putDouble's parameter type, so copied values
		// equal the originals.
		while (lftPos < maxUnroll) {
			UNSAFE.putDouble(lftPos, rghtArray[i]);
			UNSAFE.putDouble(lftPos + Double.BYTES, rghtArray[i + 1]);
			UNSAFE.putDouble(lftPos + 2 * Double.BYTES, rghtArray[i + 2]);
			UNSAFE.putDouble(lftPos + 3 * Double.BYTES, rghtArray[i + 3]);
			lftPos += 32L;
			i += 4;
		}
		while (lftPos < maxPos) {
			UNSAFE.putDouble(lftPos, rghtArray[i]);
			lftPos += Double.BYTES;
			i++;
		}

	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	// Only double operators are supported for this pair; the int, long and float variants throw
	// UnsupportedOperationException.
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	// Applies operator to each pair, passing the current left double as the first operand and the
	// widened right float as the second, and stores the result back into left.
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		// Unlike the other methods, this one does not spin here: an invalid first read hands the
		// whole call to slowApplyAsDouble, which starts over from the casts and index check and
		// then uses the volatile re-read loop.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + Double.BYTES);
			applyOperation(i + 2, operator, rghtArray, lftPos + 2 * Double.BYTES);
			applyOperation(i + 3, operator, rghtArray, lftPos + 3 * Double.BYTES);
			lftPos += 32L;
			i += 4;
		}

		// Skips the call when the unrolled loop ends exactly at maxPos; doRemains would otherwise
		// run no iterations anyway.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	// Same traversal as applyAsDouble, reached only from there after the plain read of block and
	// position failed validation. Its own plain read may now succeed; otherwise it retries with
	// volatile reads until validation passes.
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		DirectDoubleVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final float[] rghtArray = rght.getUnderlying();
		long lftPos = getPos(lftBlock, lftPosition, 3);
		long maxPos = getMaxPos(lftPos, rghtLen, 3);
		long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

		int i = 0;
		while (lftPos < maxUnroll) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + Double.BYTES);
			applyOperation(i + 2, operator, rghtArray, lftPos + 2 * Double.BYTES);
			applyOperation(i + 3, operator, rghtArray, lftPos + 3 * Double.BYTES);
			lftPos += 32L;
			i += 4;
		}

		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	// Reads the double stored at lftPos, combines it with rghtArray[i] through operator, and
	// writes the result back to the same address. The caller must give an address inside left's
	// validated block and an i within the array; no check is made here.
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final float[] rghtArray, final long lftPos) {
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtArray[i]));
	}

	// i and lftPos are parameter copies, so advancing them here leaves the caller's variables
	// unchanged; each step moves one element in the array and Double.BYTES in memory until lftPos
	// reaches maxPos.
	public static void doRemains(int i, final DoubleBinaryOperator operator, final float[] rghtArray, long lftPos,
			long maxPos) {
		while (lftPos < maxPos) {
			applyOperation(i, operator, rghtArray, lftPos);
			lftPos += Double.BYTES;
			i++;
		}
	}

}
