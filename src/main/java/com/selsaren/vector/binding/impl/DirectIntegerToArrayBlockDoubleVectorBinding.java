package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding of a direct block int vector (right) into an array block double vector (left).
 *
 */
@SuppressWarnings("restriction")
public class DirectIntegerToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each int of the right vector, widened to double, to the matching left element. The left
	 * vector is updated in place over the first right.size() elements. An empty right vector
	 * writes nothing.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// A fence may be null. It is released only when one was acquired, and release runs on
		// every exit, including exceptions thrown by the checks.
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			// The left vector must hold at least as many elements as the right one, because every
			// right value is written at the same index on the left. This check runs before any raw
			// memory is read.
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain block and position are tried first. The volatile re-read only happens when
			// the two do not match, so the fast path skips the volatile cost.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			// The left block is resolved after the right one, with the same retry rule. Both pairs
			// must be consistent before any address is computed from them.
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			// Each unrolled pass consumes four ints, 16 bytes. The unrolled loop stops at the last
			// full 16-byte chunk; the tail loop handles the rest. For example, with rghtLen = 10
			// the unrolled loop does two passes over eight ints and the tail loop adds the last
			// two.
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);//2->2^2=4 so 4*4=16

			int i = 0;
			// perform adds
			while(rghtPos < maxUnroll) {
				// read the value from right add it to the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) +
					UNSAFE.getInt(rghtPos));
				// The offset into the left block advances by one element while the right address
				// advances by 4 bytes. The left side is indexed per double and the right side per
				// byte.
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) +
					UNSAFE.getInt(rghtPos + 4L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) +
					UNSAFE.getInt(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) +
					UNSAFE.getInt(rghtPos + 12L));

				// The right cursor and i must advance together, 16 bytes for 4 elements. If they
				// drift apart, a right value is added to the wrong left slot.
				rghtPos += 16L;
				i += 4;
			}
			// maybe there is one or more values left
			while(rghtPos < maxPos) {
				// read the value from right add it to the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) +
					UNSAFE.getInt(rghtPos));
				// One int is 4 bytes, so the tail keeps the same 4 bytes to one slot ratio as the
				// unrolled body.
				rghtPos += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only values above zero: negative ints contribute 0, so the left element keeps its
	 * value. For example, right = [3, -2] adds 3 to the first element and leaves the second
	 * unchanged.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// perform adds
			while(rghtPos < maxUnroll) {
				// read the value from right add its positive part to the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) +
					Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) +
					Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) +
					Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) +
					Math.max(0, UNSAFE.getInt(rghtPos + 12L)));

				rghtPos += 16L;
				i += 4;
			}
			// maybe there is one or more values left
			while(rghtPos < maxPos) {
				// read the value from right add its positive part to the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) +
					Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only values below zero: positive ints contribute 0. For example, right = [3, -2] leaves
	 * the first element unchanged and lowers the second by 2.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// perform adds
			while(rghtPos < maxUnroll) {
				// read the value from right add its negative part to the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) +
					Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) +
					Math.min(0, UNSAFE.getInt(rghtPos + 4L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) +
					Math.min(0, UNSAFE.getInt(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) +
					Math.min(0, UNSAFE.getInt(rghtPos + 12L)));

				rghtPos += 16L;
				i += 4;
			}
			// maybe there is one or more values left
			while(rghtPos < maxPos) {
				// read the value from right add its negative part to the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) +
					Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right int, widened to double, from the matching left element in place.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// perform subtractions
			while(rghtPos < maxUnroll) {
				// read the value from right subtract it from the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) -
					UNSAFE.getInt(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) -
					UNSAFE.getInt(rghtPos + 4L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) -
					UNSAFE.getInt(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) -
					UNSAFE.getInt(rghtPos + 12L));

				rghtPos += 16L;
				i += 4;
			}
			// maybe there is one or more values left
			while(rghtPos < maxPos) {
				// read the value from right subtract it from the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) -
					UNSAFE.getInt(rghtPos));
				rghtPos += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only values above zero. For example, right = [3, -2] lowers the first element by 3
	 * and leaves the second unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// perform subtractions
			while(rghtPos < maxUnroll) {
				// read the value from right subtract its positive part from the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) -
					Math.max(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) -
					Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) -
					Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) -
					Math.max(0, UNSAFE.getInt(rghtPos + 12L)));

				rghtPos += 16L;
				i += 4;
			}
			// maybe there is one or more values left
			while(rghtPos < maxPos) {
				// read the value from right subtract its positive part from the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) -
                    Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only values below zero, which raises the left element. For example, right = [3,
	 * -2] leaves the first element unchanged and adds 2 to the second.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// perform subtractions
			while(rghtPos < maxUnroll) {
				// read the value from right subtract its negative part from the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) -
					Math.min(0, UNSAFE.getInt(rghtPos)));
				lftBlock.writeDouble(lftBlockAddr + i + 1, lftBlock.readDouble(lftBlockAddr + i + 1) -
					Math.min(0, UNSAFE.getInt(rghtPos + 4L)));
				lftBlock.writeDouble(lftBlockAddr + i + 2, lftBlock.readDouble(lftBlockAddr + i + 2) -
					Math.min(0, UNSAFE.getInt(rghtPos + 8L)));
				lftBlock.writeDouble(lftBlockAddr + i + 3, lftBlock.readDouble(lftBlockAddr + i + 3) -
					Math.min(0, UNSAFE.getInt(rghtPos + 12L)));

				rghtPos += 16L;
				i += 4;
			}
			// maybe there is one or more values left
			while(rghtPos < maxPos) {
				// read the value from right subtract its negative part from the left
				lftBlock.writeDouble(lftBlockAddr + i, lftBlock.readDouble(lftBlockAddr + i) -
					Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right.size() left elements with the right ints converted to double. The
	 * old left values are never read, and left elements past that range are untouched.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;
			// perform copies
			while(rghtPos < maxUnroll) {
				// read the value from right write it to the left
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				lftBlock.writeDouble(lftBlockAddr + i + 1, UNSAFE.getInt(rghtPos + 4L));
				lftBlock.writeDouble(lftBlockAddr + i + 2, UNSAFE.getInt(rghtPos + 8L));
				lftBlock.writeDouble(lftBlockAddr + i + 3, UNSAFE.getInt(rghtPos + 12L));

				rghtPos += 16L;
				i += 4;
			}
			// maybe there is one or more values left
			while(rghtPos < maxPos) {
				// read the value from right write it to the left
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
				rghtPos += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Equality is not computed here; this binding always reports not equal, whatever the contents.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// equality is not computed by this binding; always reports not equal
		return false;
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// not supported
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName()); //$NON-NLS-1$
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		// not supported
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName()); //$NON-NLS-1$
	}

	/**
	 * Applies operator(leftValue, rightValue) element-wise and stores the result on the left.
	 * Unlike the other operations, it does not spin on a stale block here; it hands the whole call
	 * to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// stale right block: fall back to the path that waits for a consistent state
				slowApplyAsDouble(left, right, operator);
				return;
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// stale left block: fall back to the path that waits for a consistent state
				slowApplyAsDouble(left, right, operator);
				return;
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;

			// perform operations
			while(rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
				rghtPos += 16L;
				i += 4;
			}

			// maybe there is one or more values left
			if(maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		// not supported
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName()); //$NON-NLS-1$
	}

	/**
	 * Same work as applyAsDouble, except that it keeps re-reading the volatile block and position
	 * until they are consistent, and so never falls back again.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			// get the two block vectors
			IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// get the blocks and position fields
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// re-read the volatile block and position until they are consistent
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Same
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}

			// get the address, from which point on we can start reading values
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);//BYTES_PER_INT = 32 / BITS_PER_BYTE = 8 -> 4
			// get the position, we write values at
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// get maximum position
			long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			int i = 0;

			// perform operations
			while(rghtPos < maxUnroll) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				applyOperation(i + 1, operator, rghtPos + 4L, lftBlock, lftBlockAddr);
				applyOperation(i + 2, operator, rghtPos + 8L, lftBlock, lftBlockAddr);
				applyOperation(i + 3, operator, rghtPos + 12L, lftBlock, lftBlockAddr);
				rghtPos += 16L;
				i += 4;
			}

			// maybe there is one or more values left
			if(maxPos != maxUnroll) {
				doRemains(i, operator, rghtPos, lftBlock, lftBlockAddr, maxPos);
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * i is an element index relative to lftBlockAddr. rghtPos is already the absolute byte address
	 * of the right int to read. The right value is widened to double before the operator sees it.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final long rghtPos, final ArrayDoubleVector lftBlock,
		final int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i,operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i),
			UNSAFE.getInt(rghtPos)));
	}

	/**
	 * Processes the leftover ints one at a time, moving the address by 4 bytes and the index by 1.
	 * If rghtPos is already at or past maxPos, it does nothing.
	 */
	public static void doRemains(int i, DoubleBinaryOperator operator, long rghtPos,
		ArrayDoubleVector lftBlock, int lftBlockAddr, long maxPos) {
		while(rghtPos < maxPos) {
			applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
			rghtPos += 4L;
			i++;
		}
	}
}
