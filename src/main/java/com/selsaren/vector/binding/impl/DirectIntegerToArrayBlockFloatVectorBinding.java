/*
 * Adds, subtracts, copies or combines the ints of a right-hand vector, element by element, into a
 * left-hand vector of floats, and writes the results back into the left vector in place. Every
 * operation follows the same path: take a fence, cast both vectors to their block types, check
 * that left has as many slots as right has elements, and get a block and position pair for each
 * side that validateBlock accepts. It then turns those pairs into a raw read address for right and
 * an array index for left, and walks right four ints per pass before finishing the rest one by
 * one. Right is only read and left is only written. The fence, when one is returned, is released
 * in a finally block, so it is freed even if a cast or the range check throws.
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
 * Java's arithmetic widens each int read from right to float before it meets the left value, so
 * ints beyond 2^24 in magnitude may round: 16777217 is stored as 16777216.0f.
 */
public class DirectIntegerToArrayBlockFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {

		// acquireFence may return null. The release in the finally block runs only for a non-null
		// fence, and it covers every exit, including a ClassCastException from the casts below.
		Object fence = acquireFence();

		try {
			// The type arguments of these casts are unchecked, so a wrong block type behind right
			// or left shows up later, at the first use of the block returned by getBlock, rather
			// than here.
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			// The loops run once per right element, so right's length drives the work. Left is
			// checked only for that many slots from index 0, and any further left elements stay
			// untouched.
			final int rghtLen = rght.size();

			// The range check comes before any block is read or written, so whatever it does on
			// failure happens while left is still unchanged.
			lft.checkIndex(0, rghtLen);

			// Block and position are read plainly first. Only when validateBlock rejects the pair
			// are both re-read through the volatile getters, and the empty loop repeats until a
			// pair passes. The caller waits here for as long as right's pair stays invalid. Right
			// is settled before left.
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// getPos turns right's validated block and position into a raw address for
			// UNSAFE.getInt. Element k of right is then read at rghtPos + 4k, which is why every
			// step below moves rghtPos in 4-byte units.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			// Left is addressed by index instead: element k of left sits at lftBlockAddr + k in
			// lftBlock, and i counts elements from 0 in step with rghtPos.
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// maxPos is the address bound for the whole read, and maxUnroll is the bound for the
			// four-at-a-time loop. All three helpers get the same argument 2, so their results
			// share one unit with rghtPos.
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// Each pass handles elements i to i+3, reading right at offsets 0, 4, 8 and 12, then
			// moves rghtPos 16 bytes and i by 4. Trace: with maxUnroll 32 bytes and maxPos 40
			// bytes past the start, this loop runs twice (i becomes 4, then 8), and the tail loop
			// below runs twice more, for i = 8 and 9.
			while (rghtPos < maxUnroll) {

				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));
				lftBlock.writeFloat(lftBlockAddr + i + 1, lftBlock.readFloat(lftBlockAddr + i + 1) + UNSAFE.getInt(rghtPos + 4));
				lftBlock.writeFloat(lftBlockAddr + i + 2, lftBlock.readFloat(lftBlockAddr + i + 2) + UNSAFE.getInt(rghtPos + 8));
				lftBlock.writeFloat(lftBlockAddr + i + 3, lftBlock.readFloat(lftBlockAddr + i + 3) + UNSAFE.getInt(rghtPos + 12));

				rghtPos += 16;
				i += 4;
			}

			// The tail picks up wherever the unrolled loop stopped and handles one int per pass,
			// so the two loops together cover every element up to maxPos.
			while (rghtPos < maxPos) {

				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + UNSAFE.getInt(rghtPos));

				rghtPos += 4;
				i++;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {

				// Negative right values are clamped to 0 before adding, so a right value of -3
				// leaves the left element unchanged, while 5 adds 5.0f.
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1, lftBlock.readFloat(lftBlockAddr + i + 1) + Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeFloat(lftBlockAddr + i + 2, lftBlock.readFloat(lftBlockAddr + i + 2) + Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 3, lftBlock.readFloat(lftBlockAddr + i + 3) + Math.max(0, UNSAFE.getInt(rghtPos + 12)));

				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {

				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + Math.max(0, UNSAFE.getInt(rghtPos)));

				rghtPos += 4;
				i++;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {

				// Math.min(0, v) keeps only negative right values: -3 adds -3.0f, while 5 is
				// clamped to 0 and leaves the left element as it was.
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1, lftBlock.readFloat(lftBlockAddr + i + 1) + Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeFloat(lftBlockAddr + i + 2, lftBlock.readFloat(lftBlockAddr + i + 2) + Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 3, lftBlock.readFloat(lftBlockAddr + i + 3) + Math.min(0, UNSAFE.getInt(rghtPos + 12)));

				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {

				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) + Math.min(0, UNSAFE.getInt(rghtPos)));

				rghtPos += 4;
				i++;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {

		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {

				// The widened int is subtracted from the float: a left 2.5f with a right 4 becomes
				// -1.5f.
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));
				lftBlock.writeFloat(lftBlockAddr + i + 1, lftBlock.readFloat(lftBlockAddr + i + 1) - UNSAFE.getInt(rghtPos + 4));
				lftBlock.writeFloat(lftBlockAddr + i + 2, lftBlock.readFloat(lftBlockAddr + i + 2) - UNSAFE.getInt(rghtPos + 8));
				lftBlock.writeFloat(lftBlockAddr + i + 3, lftBlock.readFloat(lftBlockAddr + i + 3) - UNSAFE.getInt(rghtPos + 12));

				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {

				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - UNSAFE.getInt(rghtPos));

				rghtPos += 4;
				i++;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {

				// Only positive right values are subtracted. A right value of -3 is clamped to 0,
				// so the left element keeps its value.
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1, lftBlock.readFloat(lftBlockAddr + i + 1) - Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeFloat(lftBlockAddr + i + 2, lftBlock.readFloat(lftBlockAddr + i + 2) - Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 3, lftBlock.readFloat(lftBlockAddr + i + 3) - Math.max(0, UNSAFE.getInt(rghtPos + 12)));

				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {

				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - Math.max(0, UNSAFE.getInt(rghtPos)));

				rghtPos += 4;
				i++;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {

				// Subtracting Math.min(0, v) raises the left element by the size of a negative
				// right value: a right -3 turns a left 1.0f into 4.0f. Any right value of 0 or
				// more changes nothing.
				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeFloat(lftBlockAddr + i + 1, lftBlock.readFloat(lftBlockAddr + i + 1) - Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				lftBlock.writeFloat(lftBlockAddr + i + 2, lftBlock.readFloat(lftBlockAddr + i + 2) - Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				lftBlock.writeFloat(lftBlockAddr + i + 3, lftBlock.readFloat(lftBlockAddr + i + 3) - Math.min(0, UNSAFE.getInt(rghtPos + 12)));

				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {

				lftBlock.writeFloat(lftBlockAddr + i, lftBlock.readFloat(lftBlockAddr + i) - Math.min(0, UNSAFE.getInt(rghtPos)));

				rghtPos += 4;
				i++;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {

		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {

				// copyFrom never reads left. Each of the first rghtLen slots is overwritten with
				// the right int converted to float, so their earlier contents are lost.
				lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				lftBlock.writeFloat(lftBlockAddr + i + 1, UNSAFE.getInt(rghtPos + 4));
				lftBlock.writeFloat(lftBlockAddr + i + 2, UNSAFE.getInt(rghtPos + 8));
				lftBlock.writeFloat(lftBlockAddr + i + 3, UNSAFE.getInt(rghtPos + 12));

				rghtPos += 16;
				i += 4;
			}

			while (rghtPos < maxPos) {

				lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getInt(rghtPos));

				rghtPos += 4;
				i++;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/** Not implemented */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Answers false for every pair of arguments, without reading either vector or taking a
		// fence.
		return false;
	}

	/** Not implemented */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Of the four apply variants, only applyAsFloat does any work. This one and the long and
		// double variants below throw UnsupportedOperationException naming the runtime class,
		// before any fence is taken.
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
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {

		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// Unlike the other operations, a rejected pair does not spin here. The whole call is
			// handed to slowApplyAsFloat, which starts over with its own fence, size read and
			// range check, and this method then returns without writing anything itself. The outer
			// fence is still held during that call and is released by the finally block
			// afterwards.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			// Left is checked only after right has passed, and nothing has been written yet, so
			// starting over in slowApplyAsFloat repeats no work on left.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			while (rghtPos < maxUnroll) {

				// Each applyOperation call gets the element offset and the matching right address,
				// so it combines one pair. The operator sees the current left value first and the
				// widened right int second.
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 8, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 12, lftBlock, lftBlockAddr);

				rghtPos += 16;
				i += 4;
			}

			// When maxPos equals maxUnroll, rghtPos is already at or past maxPos after the loop,
			// so the tail would do nothing and the call is skipped.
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
	 * Runs the same steps as applyAsFloat, except that an invalid block and position pair is
	 * re-read through the volatile getters until it validates, instead of being handed elsewhere.
	 * Its own fence is taken while applyAsFloat, when that is the caller, still holds its fence.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {

		Object fence = acquireFence();

		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);

			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();

			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);

			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			long maxPos = getMaxPos(rghtPos, rghtLen, 2);

			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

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
	 * Reads left element lftBlockAddr + i and the int at raw address rghtPos, passes them to the
	 * operator as a float and a widened int, and stores the result back at the same left index.
	 * Callers are expected to have run checkIndex and validated both blocks first, as applyAsFloat
	 * and slowApplyAsFloat do.
	 */
	public static void applyOperation(int i, final FloatBinaryOperator operator, long rghtPos,
			final ArrayFloatVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
	}

	/**
	 * i and rghtPos are local copies, so advancing them here leaves the caller's values unchanged.
	 * Each pass moves 4 bytes in right and one element in left until rghtPos reaches maxPos, and
	 * nothing runs if rghtPos is already at or beyond maxPos.
	 */
	public static void doRemains(int i, final FloatBinaryOperator operator, long rghtPos, final ArrayFloatVector lftBlock,
			final int lftBlockAddr, long maxPos) {
		while (rghtPos < maxPos) {

			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);

			rghtPos += 4;
			i++;
		}
	}
}
