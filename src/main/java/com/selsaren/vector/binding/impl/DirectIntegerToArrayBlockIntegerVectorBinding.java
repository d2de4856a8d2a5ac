/*
 * Applies element-wise int operations from a right vector, whose block memory is read by raw
 * address through UNSAFE, into a left vector whose array blocks are read and written through
 * readInt and writeInt, so every result lands in the left vector. Each operation acquires a fence
 * and releases it in finally, casts both operands to block vectors, and takes a block and position
 * pair from each side that passes validateBlock. It then walks the right side four bytes per
 * element while the left index advances by one. Arithmetic methods, copyFrom and applyAsInt use a
 * four-wide unrolled loop plus a one-element tail; equals uses a single plain loop. Only int
 * operators are accepted.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The right operand's size sets how many elements are processed, and the left operand must pass
 * checkIndex for that many elements starting at index 0 before any memory is touched.
 */
public class DirectIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector left, IVector right) {
		// The fence stays held for the whole read-modify-write pass; acquireFence may return null,
		// so release is guarded, and the finally block runs it even when a cast, the index check
		// or an arithmetic step throws.
		final var fence = acquireFence();
		try {
			// These generic casts are unchecked at runtime; a block of the wrong class instead
			// fails with ClassCastException when the result of getBlock is assigned to the typed
			// local below.
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			// Runs before any read or write, so a too-short left vector fails here and nothing in
			// either vector has been changed yet.
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Block and position are read as a pair: a cheap plain read first, and only if the
			// pair does not validate, repeated volatile re-reads of both until they do, so the
			// address is never built from a block and a position taken from different moments; the
			// loop has no bound.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// The left snapshot is taken after the right one and with the same retry pattern, so
			// both sides are validated before the address math below.
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// The shift of 2 matches four-byte ints; rghtPos is an absolute byte address passed
			// straight to UNSAFE.getInt, which is why it advances by 4 per element.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			// Unlike rghtPos, lftBlockAddr is an element index into the array block, so the left
			// side advances by 1 per element while the right advances by 4 bytes.
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			// The unrolled loop steps 16 bytes at a time and compares with less-than, so maxUnroll
			// must sit a multiple of 16 bytes past rghtPos. For example, with rghtLen 10 and
			// maxUnroll 32 bytes past the start, two passes cover indexes 0 to 7 and leave i at 8.
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Sums use plain int arithmetic and wrap on overflow, e.g. Integer.MAX_VALUE plus
				// 1 stores Integer.MIN_VALUE; each of the four writes reads the current left value
				// first, so this is an in-place accumulate.
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));
				lftBlock.writeInt(lftBlockAddr + i + 1, lftBlock.readInt(lftBlockAddr + i + 1) + UNSAFE.getInt(rghtPos + 4));
				lftBlock.writeInt(lftBlockAddr + i + 2, lftBlock.readInt(lftBlockAddr + i + 2) + UNSAFE.getInt(rghtPos + 8));
				lftBlock.writeInt(lftBlockAddr + i + 3, lftBlock.readInt(lftBlockAddr + i + 3) + UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			// Handles what the unrolled loop left behind; continuing the example of 10 elements,
			// it processes indexes 8 and 9 as rghtPos moves 32 to 40 bytes past the start. It does
			// nothing when the unrolled loop already reached maxPos.
			while (rghtPos < maxPos) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element: a right value of -3 adds 0 and leaves a
	 * left 5 as 5, while a right value of 7 turns it into 12. Zero contributes nothing either way.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Math.max clamps negatives to zero before the add, so the left element can only
				// grow, up to int wraparound.
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeInt(lftBlockAddr + i + 1, lftBlock.readInt(lftBlockAddr + i + 1) + Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeInt(lftBlockAddr + i + 2, lftBlock.readInt(lftBlockAddr + i + 2) + Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeInt(lftBlockAddr + i + 3, lftBlock.readInt(lftBlockAddr + i + 3) + Math.max(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element: left 5 with right -3 becomes 2, while
	 * left 5 with right 7 stays 5 because Math.min yields 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeInt(lftBlockAddr + i + 1, lftBlock.readInt(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeInt(lftBlockAddr + i + 2, lftBlock.readInt(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeInt(lftBlockAddr + i + 3, lftBlock.readInt(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the matching left element in place; a right vector shorter
	 * than the left leaves the left's later elements as they were.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Subtraction also wraps: Integer.MIN_VALUE minus 1 stores Integer.MAX_VALUE.
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));
				lftBlock.writeInt(lftBlockAddr + i + 1, lftBlock.readInt(lftBlockAddr + i + 1) - UNSAFE.getInt(rghtPos + 4));
				lftBlock.writeInt(lftBlockAddr + i + 2, lftBlock.readInt(lftBlockAddr + i + 2) - UNSAFE.getInt(rghtPos + 8));
				lftBlock.writeInt(lftBlockAddr + i + 3, lftBlock.readInt(lftBlockAddr + i + 3) - UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each right element: left 5 with right 7 becomes -2,
	 * while a right value of -3 subtracts 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeInt(lftBlockAddr + i + 1, lftBlock.readInt(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeInt(lftBlockAddr + i + 2, lftBlock.readInt(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeInt(lftBlockAddr + i + 3, lftBlock.readInt(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part, which raises the left value: left 5 with right -3 becomes
	 * 5 - (-3) = 8, and a right value of 7 subtracts 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// With a right value of Integer.MIN_VALUE the subtraction wraps, because that
				// value has no positive int counterpart.
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeInt(lftBlockAddr + i + 1, lftBlock.readInt(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeInt(lftBlockAddr + i + 2, lftBlock.readInt(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeInt(lftBlockAddr + i + 3, lftBlock.readInt(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeInt(lftBlockAddr + i, lftBlock.readInt(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right elements without reading the old
	 * left values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Each write stores the raw int read from the right address directly, with no
				// operator applied.
				lftBlock.writeInt(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				lftBlock.writeInt(lftBlockAddr + i + 1, UNSAFE.getInt(rghtPos + 4));
				lftBlock.writeInt(lftBlockAddr + i + 2, UNSAFE.getInt(rghtPos + 8));
				lftBlock.writeInt(lftBlockAddr + i + 3, UNSAFE.getInt(rghtPos + 12));
				rghtPos += 16;
				i += 4;
			}
			while (rghtPos < maxPos) {
				lftBlock.writeInt(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Element-wise equality: returns false at the first differing element and true only when the
	 * sizes match and every element pair is equal.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		final var fence = acquireFence();
		try {
			// Sizes are compared before any cast or snapshot, so vectors of different length
			// return false without touching block memory; the fence is still released by finally.
			if (right.size() != left.size()) {
				return false;
			}
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// The end address is computed directly here: for rghtLen 10 it lies 40 bytes past
			// rghtPos. The long cast keeps the shift from overflowing int for large lengths.
			final var maxUnroll = rghtPos + ((long) rghtLen << 2);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// Exits at the first mismatch, so unlike the unrolled methods this loop needs no
				// tail step and reads only up to the first difference.
				if (UNSAFE.getInt(rghtPos) != lftBlock.readInt(lftBlockAddr + i)) {
					return false;
				}
				rghtPos += 4;
				i += 1;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Replaces each left element with operator.applyAsInt(leftValue, rightValue); the left value
	 * is always the first argument. Unlike the other methods, an invalid snapshot is not retried
	 * here but handed to slowApplyAsInt.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// An inconsistent block snapshot falls back to the retrying variant
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The slow path acquires its own fence while this one is still held, and this
				// method returns right after, so the finally below still releases the outer fence.
				slowApplyAsInt(left, right, operator);
				return;
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The left snapshot failing sends the whole operation to the slow path as well,
				// and nothing has been written yet, so restarting from the beginning causes no
				// double application.
				slowApplyAsInt(left, right, operator);
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				// The four calls are independent per index, but they run in ascending order, so a
				// side-effecting operator sees elements in index order.
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 12, lftBlock, lftBlockAddr);
				rghtPos += 16;
				i += 4;
			}
			// Skips the tail call when the unrolled loop already reached the end, e.g. for a
			// length that is a multiple of four if maxUnroll then equals maxPos.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Both sides hold ints, so the long, double and float variants are rejected with
	 * UnsupportedOperationException instead of converting values.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " +
				getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " +
				getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " +
				getClass().getName());
	}

	/**
	 * Same work as applyAsInt, but it spins until both block snapshots validate instead of falling
	 * back, so it finishes the operation itself and never recurses.
	 */
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		final var fence = acquireFence();
		try {
			final var rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final var lft = (IBlockVector<ArrayIntegerVector>) left;
			final var rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			final var maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final var maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);
			int i = 0;
			while (rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 12, lftBlock, lftBlockAddr);
				rghtPos += 16;
				i += 4;
			}
			if (maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads left element lftBlockAddr + i and the int at rghtPos, passes them to the operator as
	 * (left, right), and writes the result back to the same left element. The caller must supply a
	 * rghtPos already offset to element i.
	 */
	public static void applyOperation(int i, IntBinaryOperator operator, long rghtPos, ArrayIntegerVector lftBlock, int lftBlockAddr) {
		lftBlock.writeInt(lftBlockAddr + i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
	}

	/**
	 * Processes the tail one element at a time from rghtPos up to maxPos. Its i and rghtPos are
	 * local copies, so the caller's counters are not advanced.
	 */
	public static void doRemains(int i, IntBinaryOperator operator, long rghtPos, ArrayIntegerVector lftBlock, int lftBlockAddr, long maxPos) {
		// The strict less-than means nothing runs when rghtPos already equals maxPos, so calling
		// this with an empty tail is harmless.
		while (rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 4;
			i += 1;
		}
	}
}
